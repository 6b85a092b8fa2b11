package com.android.dingtalk.openauth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the DingTalk open-auth SDK (com.android.dingtalk.openauth), a sign-in service that is not served
 * here. authLogin() asks DingTalk's authorize page ({@link #authorizeUrl}, which a run points at the stand-in auth
 * server) for a code on behalf of the signed-in DingTalk {@link #user}, and hands the app's callback activity
 * <package>.ddauth.DDAuthActivity what DingTalk would: extras authCode and state, or error.
 */
public class DDAuthApiFactory {
    public static String authorizeUrl = System.getProperty("dingtalk.authorize.url");
    public static String user = System.getProperty("dingtalk.user");

    public static IDDAuthApi createDDAuthApi(Context context, AuthLoginParam param) {
        return () -> new Thread(() -> {
            Intent intent = new Intent().setClassName(context, context.getPackageName() + ".ddauth.DDAuthActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("state", param.values.get("state"));
            try {
                if (authorizeUrl == null || user == null) throw new IOException("DingTalk is not signed in");
                StringBuilder url = new StringBuilder(authorizeUrl).append("?user=").append(encode(user));
                for (Map.Entry<String, String> e : param.values.entrySet()) {
                    url.append('&').append(e.getKey()).append('=').append(encode(e.getValue()));
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                connection.setInstanceFollowRedirects(false);
                String location = connection.getHeaderField("Location");
                if (location == null) throw new IOException("authorize answered " + connection.getResponseCode());
                intent.putExtra("authCode", Uri.parse(location).getQueryParameter("code"));
            } catch (IOException e) {
                intent.putExtra("error", e.getMessage());
            }
            context.startActivity(intent);
        }).start();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
