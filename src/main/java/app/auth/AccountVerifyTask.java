/*
 * Posts a customer ID, an OTP middle token and a recovery code as a JSON body to the given URL,
 * then reports the result through AccountVerifyCallback. run builds a fresh client from the shared
 * ApiClient parameters. A 200 reply supplies the account name, OTP key and a new middle token.
 * Other statuses and caught exceptions become a code and a message, so the callback's code
 * argument carries either an HTTP status or an AuthStatus value.
 */
package app.auth;

import com.dalraria.R;
import com.dalraria.enums.AuthStatus;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.controller.callback.AccountVerifyCallback;
import app.util.StringUtils;
import app.common.PrefsUtil;

public class AccountVerifyTask implements Runnable {
  public final ApiClient apiClient;
  public final String url;
  public final String customerId;
  public final String otpMiddleToken;
  public final String recoverCode;
  public final AccountVerifyCallback callback;

  public AccountVerifyTask(ApiClient apiClient, String url, String customerId, String otpMiddleToken, String recoverCode, AccountVerifyCallback callback) {
    this.apiClient = apiClient;
    this.url = url;
    this.customerId = customerId;
    this.otpMiddleToken = otpMiddleToken;
    this.recoverCode = recoverCode;
    this.callback = callback;
  }

  @Override
  public void run() {
    // Holds the HTTP status, or an AuthStatus value when a caught exception replaces it; each
    // catch assigns it, so it is definitely set before the callback.
    int code;
    String accountName = "";
    String otpKey = "";
    String middleToken = "";
    String content = "";
    String jsonContent = "";

    // A new client for each run; the finally block shuts down its connection manager once this
    // request ends.
    AbstractHttpClient client = new DefaultHttpClient(apiClient.httpParams);
    HttpPost post = new HttpPost(url);

    JSONObject json = new JSONObject();
    try {
      json.put("customerId", customerId);
      json.put("otpMiddleToken", otpMiddleToken);
      json.put("recoverCode", recoverCode);

      post.setEntity(new StringEntity(json.toString()));
      post.addHeader("content-type", "application/json");

      HttpResponse response = client.execute(post);
      code = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();
      if (code == 200) {
        content = EntityUtils.toString(entity, "UTF-8");
        // get account name, otpKey and otpMiddleToken from response
        json = (JSONObject) new JSONTokener(content).nextValue();
        if (json.has("accountName")) accountName = json.getString("accountName");
        if (json.has("otpKey")) otpKey = json.getString("otpKey");
        if (json.has("otpMiddleToken")) middleToken = json.getString("otpMiddleToken");
      } else if (code == 502) {
        // A 502 body is never read; the message comes from a local string resource instead.
        content = apiClient.context.getResources().getString(R.string.server_unavailable);
      } else {
        jsonContent = EntityUtils.toString(entity, "UTF-8");
        json = (JSONObject) new JSONTokener(jsonContent).nextValue();
        int errorCode = -1;
        if (json.has("code")) errorCode = json.getInt("code");
        if (errorCode != -1) {
          content = OrchErrorManager.getErrorContent(jsonContent).getContent();
        }
      }
    } catch (UnknownHostException e) {
      AppLogger.debug(apiClient.context.getString(R.string.server_unknown_host));
      code = AuthStatus.UNKNOWNHOST.getValue();
    } catch (HttpHostConnectException e) {
      AppLogger.error(e.getMessage());
      code = AuthStatus.CONNECTERROR.getValue();
    } catch (SocketTimeoutException | ConnectTimeoutException e) {
      AppLogger.error(e.getMessage());
      code = AuthStatus.TIMEOUT.getValue();
    } catch (IOException e) {
      // Reached only by IOExceptions not matched by the more specific subclasses caught above,
      // which Java requires to be listed first.
      code = AuthStatus.UNKNOWNERROR.getValue();
      // The exception text goes through PrefsUtil.safeMessage before it is both logged and handed
      // to the callback.
      content = PrefsUtil.safeMessage(e.getMessage());
      AppLogger.error(content);
    } catch (JSONException | ClassCastException e) {
      StringUtils.logException(e, new StringBuilder(), jsonContent);
      code = AuthStatus.JSONERROR.getValue();
    } finally {
      client.getConnectionManager().shutdown();
    }

    // For a 200 reply, content holds the raw body; for a 502, the resource message; otherwise the
    // derived error text, or empty when the body had no code key.
    callback.onVerifyResult(code, content, middleToken, accountName, otpKey);
  }
}
