/*
 * Sends a disconnect report to the server as a JSON POST on the calling thread and always ends by
 * passing a ResponseResult to the callback. The task waits one second, then posts customerId, sn
 * and a log type derived from the reason. On HTTP 200 it may start a diagnosis if the server asks
 * for log files. Other statuses are parsed into an error code and content, while network and parse
 * failures become UNKNOWNHOST or UNKNOWNERROR codes. showErrorDialog only chooses whether messages
 * are logged at error or debug level.
 */
package app.auth;

import android.text.TextUtils;

import com.dalraria.R;
import com.dalraria.entity.ErrResContent;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.OrchActionReason;

import app.controller.callback.QueryCallback;
import app.controller.callback.ViewStateListener;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DisconnectReportTask implements Runnable {

    /**
     * Supplies the shared HTTP parameters, plus the context used for strings and for starting a
     * diagnosis.
     */
    public final ApiClient owner;
    public final String url;
    public final String authHeader;
    public final String serialNumber;
    public final DisconnectReason reason;
    public final Integer customerId;
    public final boolean showErrorDialog;
    public final ViewStateListener listener;
    public final QueryCallback callback;

    public DisconnectReportTask(ApiClient owner, String url, String authHeader, String serialNumber, DisconnectReason reason, Integer customerId, boolean showErrorDialog, ViewStateListener listener, QueryCallback callback) {
        this.owner = owner;
        this.url = url;
        this.authHeader = authHeader;
        this.serialNumber = serialNumber;
        this.reason = reason;
        this.customerId = customerId;
        this.showErrorDialog = showErrorDialog;
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A fresh client is created for each run and shut down in finally, so its connections are
        // released on every path.
        AbstractHttpClient httpClient = new DefaultHttpClient(this.owner.httpParams);
        HttpPost httpPost = new HttpPost(this.url);
        httpPost.addHeader("content-type", "application/json");
        httpPost.addHeader("X-LW-AUTH-HEADER", this.authHeader);
        httpPost.addHeader("sn", this.serialNumber);
        httpPost.addHeader("type", "android");

        JSONObject disconnectJson = new JSONObject();
        ResponseResult result = new ResponseResult();
        // Set before the request so the callback sees the reason even when the request fails.
        result.setReason(this.reason);

        try {
            // The one-second pause happens before anything is sent. An interrupt lands in the
            // UNKNOWNERROR branch and still reaches the callback.
            Thread.sleep(1000);
            disconnectJson.put("customerId", this.customerId);
            disconnectJson.put("sn", this.serialNumber);
            // A null reason leaves mobileActionLogType out of the body entirely.
            if (null != this.reason) {
                // Both orchestrator-notified reasons map to ORCH_NOTIFY and automatic exception
                // disconnects map to EXCEPT_ACTION; every other non-null reason maps to
                // NORMAL_ACTION.
                if (this.reason == DisconnectReason.ORCH_NOTIFY_RECONNECT || this.reason == DisconnectReason.ORCH_NOTIFY_DISCONNECT){
                    disconnectJson.put("mobileActionLogType", OrchActionReason.ORCH_NOTIFY.getValue());
                } else if ( this.reason == DisconnectReason.EXCEPTION_AUTO_DISCONNECT){
                    disconnectJson.put("mobileActionLogType", OrchActionReason.EXCEPT_ACTION.getValue());
                } else {
                    disconnectJson.put("mobileActionLogType", OrchActionReason.NORMAL_ACTION.getValue());
                }
            }

            StringEntity params = new StringEntity(disconnectJson.toString());
            httpPost.setEntity(params);
            HttpResponse response = httpClient.execute(httpPost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == statusCode) {
                // The server can return several orch-logfile headers. The first whose value is
                // exactly true starts one collecting diagnosis without ping, and the loop stops
                // there.
                Header[] headersServerNeedLogPkt = response.getHeaders("orch-logfile");
                for (Header headerLog : headersServerNeedLogPkt) {
                    if ("true".equals(headerLog.getValue())) {
                        AppLogger.info(this.owner.context.getString(R.string.serverNeedLogPkt));
                        // Passes the application context, which DiagnosisTask needs because it
                        // casts its context to CustomApplication.
                        DiagnosisManager.startDiagnosis(this.owner.context.getApplicationContext(), true, false, this.listener);
                        break;
                    }
                }
                // Code 0 marks success whether or not a diagnosis was started.
                result.setCode(0);
            } else {
                if (showErrorDialog) {
                    AppLogger.error(this.owner.context.getString(R.string.thirdPartyError, statusCode));
                } else {
                    AppLogger.debug(this.owner.context.getString(R.string.thirdPartyError, statusCode));
                }
                String resTxt = EntityUtils.toString(response.getEntity(), "UTF-8");
                // Stays -1 when the body is empty or has no code field. In that case content stays
                // empty and no ErrResContent is built.
                int code = -1;
                String content = "";
                ErrResContent contentJson = null;
                if (!TextUtils.isEmpty(resTxt)) {
                    // A body whose top-level value is not a JSON object throws ClassCastException,
                    // which is handled below as UNKNOWNERROR.
                    JSONObject object = (JSONObject) new JSONTokener(resTxt).nextValue();
                    if (object.has("code")) {
                        code = object.getInt("code");
                    }

                    if (code != -1) {
                        ErrResContent errRes = OrchErrorManager.getErrorContent(resTxt);
                        content = errRes.getContent();
                        contentJson = errRes;
                    }
                }
                result.setCode(code);
                result.setContent(content);
                result.setErrResContent(contentJson);
            }

        } catch (UnknownHostException e) {
            // Caught ahead of the general IOException branch because it is a subclass. An
            // unresolvable host gets its own status and a fixed message.
            int errorCode = AuthStatus.UNKNOWNHOST.getValue();
            String errorMsg = this.owner.context.getString(R.string.unknownhost);
            if (this.showErrorDialog) {
                AppLogger.error(errorMsg);
            } else {
                AppLogger.debug(errorMsg);
            }
            result.setCode(errorCode);
            result.setContent(errorMsg);
        } catch (JSONException | IOException | ClassCastException | InterruptedException e) {
            int errorCode = AuthStatus.UNKNOWNERROR.getValue();
            // Uses the exception's message as the result content, and that message may be null.
            String errorMsg = e.getMessage();
            if (this.showErrorDialog) {
                AppLogger.error(errorMsg);
            } else {
                AppLogger.debug(errorMsg);
            }
            result.setCode(errorCode);
            result.setContent(errorMsg);
        } finally {
            httpClient.getConnectionManager().shutdown();
            // Runs on every path, so callback must be non-null. An exception not listed above
            // still reaches the callback before it propagates.
            this.callback.onQueryResult(result);
        }
    }
}
