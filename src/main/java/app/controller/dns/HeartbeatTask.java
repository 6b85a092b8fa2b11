/*
 * Loops one heartbeat POST a minute to the orch until a reply ends the session or the thread is
 * interrupted. Each beat reads the auth URL, token and customer id saved in PrefsUtil, adds the
 * host's template, and maps a 401 or an orch action to a MessageValue posted through send, whose
 * false return stops the loop. Network and JSON errors are only logged, so the next beat still
 * runs.
 */
package app.controller.dns;

import android.content.Context;
import android.os.Message;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.OrchErrorManager;
import app.common.PrefsUtil;
import app.controller.service.ServiceHostProvider;

import com.dalraria.enums.DisconnectReason;
import com.dalraria.enums.MessageValue;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Orch heartbeat while the tunnel is up: POST <auth base>/heartbeat once a minute. A 401 or an orch action
 * ({"action": DisconnectReason value, "message": text}) becomes a message to the screen and ends the heartbeat.
 */
public class HeartbeatTask implements Runnable {

    // a run may shorten it
    public static long intervalMillis = 60 * 1000L;
    public final ServiceHostProvider hostProvider;
    /**
     * Used for the device serial number and the shared HTTP parameters.
     */
    public final Context context;

    public HeartbeatTask(ServiceHostProvider hostProvider, Context context) {
        this.hostProvider = hostProvider;
        this.context = context;
    }

    @Override
    public void run() {
        // An interrupt during the sleep ends the loop.
        try {
            while (beat()) {
                Thread.sleep(intervalMillis);
            }
        } catch (InterruptedException e) {
            AppLogger.debug("heartbeat stopped");
        }
    }

    // one heartbeat; false once the orch has ended the session
    public boolean beat() {
        String authUrl = PrefsUtil.getString("AUTHURL", "");
        // Swaps the last path segment, e.g. ".../api/mobile/v2/auth" becomes
        // ".../api/mobile/v2/heartbeat".
        HttpPost post = new HttpPost(authUrl.substring(0, authUrl.lastIndexOf('/') + 1) + "heartbeat");
        post.addHeader("content-type", "application/json");
        post.addHeader("X-LW-AUTH-HEADER", PrefsUtil.getString("TOKEN", ""));
        post.addHeader("sn", PrefsUtil.getSerialNumber(context));
        post.addHeader("type", "android");
        // A fresh client per beat, shut down in finally so each beat releases its connections.
        DefaultHttpClient client = new DefaultHttpClient(new ApiClient(context).httpParams);
        try {
            JSONObject body = new JSONObject();
            body.put("customerId", PrefsUtil.getString("CUSTOMERID", ""));
            body.put("templateName", hostProvider.getTemplateName());
            body.put("templateId", hostProvider.getTemplateId());
            post.setEntity(new StringEntity(body.toString()));
            HttpResponse response = client.execute(post);
            int status = response.getStatusLine().getStatusCode();
            String text = EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status == 401) {
                // Reason 1, 3 and 5 pick their specific messages, e.g. 3 gives
                // INVALID_TOKEN_FORCE_OFFLINE; any other code gives INVALID_TOKEN, and all of them
                // stop the heartbeat.
                int reason = OrchErrorManager.getErrorContent(text).getInvalidReasonCode();
                return send(reason == 1 ? MessageValue.INVALID_TOKEN_CHANGE_PASSWORD
                        : reason == 3 ? MessageValue.INVALID_TOKEN_FORCE_OFFLINE
                        : reason == 5 ? MessageValue.INVALID_TOKEN_LDAP_CHANGE : MessageValue.INVALID_TOKEN, "");
            }
            // Other statuses and an empty 200 body keep the heartbeat going.
            if (status == 200 && !text.isEmpty()) {
                JSONObject reply = new JSONObject(text);
                // optInt gives 0 when action is missing; only the two orch notices stop the loop,
                // each passing the reply's message text.
                DisconnectReason action = DisconnectReason.fromInteger(reply.optInt("action"));
                if (action == DisconnectReason.ORCH_NOTIFY_DISCONNECT) {
                    return send(MessageValue.HEART_BEAT_DISCONNECT, reply.optString("message"));
                } else if (action == DisconnectReason.ORCH_NOTIFY_RECONNECT) {
                    return send(MessageValue.HEART_BEAT_RECONNECT, reply.optString("message"));
                }
            }
        } catch (IOException | JSONException e) {
            AppLogger.debug("heartbeat: " + e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
        return true;
    }

    /**
     * Always returns false so callers can return its result to end the loop; obj carries the text
     * for the screen.
     */
    public boolean send(MessageValue value, String text) {
        Message msg = Message.obtain();
        msg.what = value.getValue();
        msg.obj = text;
        hostProvider.getHandler().sendMessage(msg);
        return false;
    }
}
