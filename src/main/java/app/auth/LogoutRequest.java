/*
 * Sends a logout notice to the server as a JSON POST carrying the normal action log type. It uses
 * the same auth, serial-number and platform headers as the disconnect report. The response is
 * ignored, and failures are only logged.
 */
package app.auth;

import com.dalraria.R;
import com.dalraria.enums.OrchActionReason;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutRequest implements Runnable {
    public final ApiClient owner;
    public final String url;
    public final String authHeader;
    public final String serialNumber;

    public LogoutRequest(ApiClient owner, String url, String authHeader, String serialNumber) {
        this.owner = owner;
        this.url = url;
        this.authHeader = authHeader;
        this.serialNumber = serialNumber;
    }

    @Override
    public void run() {
        AbstractHttpClient httpClient = new DefaultHttpClient(this.owner.httpParams);
        // A null or empty URL sends nothing, and the logging in finally is skipped as well.
        if (null != this.url && this.url.length() != 0) {
            HttpPost httpPost = new HttpPost(this.url);
            httpPost.addHeader("content-type", "application/json");
            httpPost.addHeader("X-LW-AUTH-HEADER", this.authHeader);
            httpPost.addHeader("sn", this.serialNumber);
            httpPost.addHeader("type", "android");
            JSONObject logoutJson = new JSONObject();
            try {
                logoutJson.put("mobileActionLogType", OrchActionReason.NORMAL_ACTION.getValue());
                StringEntity params = new StringEntity(logoutJson.toString());

                httpPost.setEntity(params);
                httpClient.execute(httpPost);
            } catch (UnknownHostException e) {
                AppLogger.error(this.owner.context.getString(R.string.unknownhost));
            } catch (JSONException | IOException | ClassCastException e) {
                AppLogger.error(e.getMessage());
            } finally {
                // Runs after success or after a caught failure, releasing the client's connections
                // before the debug message is written.
                httpClient.getConnectionManager().shutdown();
                AppLogger.debug("jumped from the homepage and logged out.");
            }
        }
    }
}
