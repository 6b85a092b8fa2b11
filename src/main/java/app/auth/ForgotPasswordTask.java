/*
 * Runs on a worker thread to start a forgot-password flow. It resolves the authentication server
 * address and customer id for the account, saves both to preferences, asks that server which reset
 * modes it supports, and handles the graphic captcha. It then starts a ForgotPwdModeTask on a new
 * thread. One account uses a fixed address; every other account queries the first orchestration
 * URL and falls back to the second. Failures found in the address lookup, the mode lookup or
 * captcha validation go to the handler as a message with what 12304 and a Bundle holding code,
 * content and customerId, and run returns without starting the next task.
 */
package app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalraria.R;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.CaptchaRet;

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

import app.util.StringUtils;
import app.common.PrefsUtil;

/**
 * 忘记密码任务
 */
public class ForgotPasswordTask implements Runnable {

    /**
     * Supplies the context, the HTTP parameters and the server calls used here; it is passed on
     * unchanged to the mode task.
     */
    public final ApiClient model;

    public final String account;

    /**
     * Receives the failure messages from this task, and is handed to checkCaptcha and to the mode
     * task as well.
     */
    public final Handler handler;

    /**
     * An empty value means no captcha was entered yet, so run calls checkCaptcha instead of
     * validating the code itself; it must not be null, because isEmpty is called on it.
     */
    public final String captchaCode;

    /**
     * Sent as the X-LW-FORGOTPASSWORD-TOKEN header during captcha validation, and forwarded to
     * checkCaptcha and the mode task.
     */
    public final String forgetToken;

    public final String username;

    public ForgotPasswordTask(ApiClient model, String account, Handler handler, String captchaCode, String forgetToken, String username) {
        this.model = model;
        this.account = account;
        this.handler = handler;
        this.captchaCode = captchaCode;
        this.forgetToken = forgetToken;
        this.username = username;
    }

    @Override
    public void run() {
        AppLogger.debug(model.context.getString(R.string.forgot_password_start_log));
        String sn = PrefsUtil.getSerialNumber(model.context);
        String customerId;
        ResponseResult orchInfoRet;
        // Starts empty; every branch that reaches the preference writes assigns it first, because
        // failing branches return early.
        String authUrl = "";

        AppLogger.info(model.context.getString(R.string.auth_url_query_log));

        // This account skips the orchestration lookup and uses a fixed auth URL, with the account
        // itself as the customer id.
        if ("1910316571".equals(account)) {

            AppLogger.info("Contoso forget password");
            authUrl = "https://203.0.113.64/api/mobile/v2/auth";
            customerId = "1910316571";

        } else {

            // 取得认证服务器地址
            orchInfoRet = ApiClient.getOrchInfo(model, account, sn, ApiClient.orchInfoUrls[0]);
            // A code of 0 means the lookup succeeded, and the result then carries both the auth
            // URL and the customer id.
            if (orchInfoRet.getCode() == 0) {
                authUrl = orchInfoRet.getContent();
                // 获取customerId
                customerId = orchInfoRet.getCustomerId();
                // 获取认证服务器地址成功
                AppLogger.info(model.context
                        .getString(R.string.auth_url_success_log));
            } else {
                // The first orchestration URL failed, so the same query is repeated once against
                // orchInfoUrls[1].
                AppLogger.info(model.context.getString(R.string.auth_url_backup_log));
                // 请求备用地址获取认证服务器地址
                orchInfoRet = ApiClient.getOrchInfo(model, account, sn, ApiClient.orchInfoUrls[1]);
                if (orchInfoRet.getCode() == 0) {
                    authUrl = orchInfoRet.getContent();
                    // 获取customerId
                    customerId = orchInfoRet.getCustomerId();
                    // 获取认证服务器地址成功
                    AppLogger.info(model.context
                            .getString(R.string.auth_url_success_log));
                } else {
                    // 获取认证服务器地址失败
                    AppLogger.info(model.context
                            .getString(R.string.auth_url_failed_log));

                    // No customer id was resolved on this path, so the account is reported in its
                    // place and url is left empty.
                    Message msg = new Message();
                    Bundle data = new Bundle();
                    data.putInt("code",
                            orchInfoRet.getCode());
                    data.putString("content",
                            orchInfoRet.getContent());
                    data.putString("url", "");
                    data.putString("customerId", this.account);
                    // 12304 is the what value used for every failure message this file sends, so
                    // the receiver tells cases apart by the Bundle's code.
                    msg.what = 12304;
                    msg.setData(data);
                    handler.sendMessage(msg);
                    return;
                }
            }
        }

        // 记录组织认证地址
        PrefsUtil.putString("AUTHURL", authUrl);
        // 记录customerId
        PrefsUtil.putString("CUSTOMERID", customerId);
        // 请求认证服务器,获取支持的修改密码模式列表
        ApiClient.PwdModeResult pwdInfo = model.getForgotPwdMode(authUrl, customerId);
        // Stops when the server reports any nonzero code for the reset-mode query; the saved
        // AUTHURL and CUSTOMERID stay stored.
        if (pwdInfo.code.intValue() != 0) {  // 获取忘记密码模式失败
            // 发消息给后台
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("content", pwdInfo.content);
            data.putInt("code", pwdInfo.code);
            data.putString("url", authUrl);
            data.putString("customerId", customerId);
            msg.what = 12304;
            msg.setData(data);
            handler.sendMessage(msg);
            return;
        }

        // 获取忘记密码模式成功
        if (captchaCode.isEmpty()) {
            // 未填写图形验证码
            CaptchaRet captchaRet = model.checkCaptcha(authUrl, customerId, forgetToken, handler);
            // Only when checkCaptcha returns something other than CAPTCHA_SUCCESS or CAPTCHA_FAIL
            // does the flow go on to the mode request.
            if (CaptchaRet.CAPTCHA_SUCCESS == captchaRet || CaptchaRet.CAPTCHA_FAIL == captchaRet) {
                return;
            }
        } else if (!validateCaptcha(authUrl, customerId)) {
            // 图形验证码验证失败
            return;
        }

        String authUrlFormat = authUrl;
        int index = authUrl.indexOf("/api");
        if (index != -1) {
            authUrlFormat = authUrl.substring(0, index);
        }
        if (!authUrlFormat.endsWith("/"))
            authUrlFormat += "/";
        String url = authUrlFormat + "api/mobile/v2/forgotpassword/mode";
        // 请求忘记密码模式接口
        String serialNumber = PrefsUtil.getSerialNumber(model.context);
        // The mode request runs on its own thread, so run returns right away; pwdInfo carries the
        // supported modes on to it.
        new Thread(new ForgotPwdModeTask(model, url, serialNumber, customerId, forgetToken,
                pwdInfo, username, handler)).start();
    }

    /**
     * 验证图形验证码，失败时通知handler
     *
     * @return 验证成功返回true
     */
    private boolean validateCaptcha(String authUrl, String customerId) {
        AppLogger.debug("Begin to validate captcha");
        String sn = PrefsUtil.getSerialNumber(model.context);
        // Uses the same root derivation as run, so the captcha endpoint lives on the same host
        // root as the mode endpoint.
        String authUrlFormat = authUrl;
        int index = authUrl.indexOf("/api");
        if (index != -1) {
            authUrlFormat = authUrl.substring(0, index);
        }
        if (!authUrlFormat.endsWith("/"))
            authUrlFormat += "/";
        String url = authUrlFormat + "api/mobile/graphCaptcha/valid";
        // A fresh client is built for each validation and its connection manager is shut down in
        // the finally block.
        AbstractHttpClient client = new DefaultHttpClient(model.httpParams);
        HttpPost post = new HttpPost(url);
        post.addHeader("content-type", "application/json");
        post.addHeader("sn", sn);
        post.addHeader("customerId", customerId);
        post.addHeader("type", "android");
        post.addHeader("X-LW-FORGOTPASSWORD-TOKEN", forgetToken);
        JSONObject body = new JSONObject();
        int code;
        // Stays false unless the status is exactly 200; any other status or any caught exception
        // reports failure.
        boolean success = false;
        String msg = "";
        try {
            body.put("graphCaptcha", captchaCode);
            post.setEntity(new StringEntity(body.toString()));
            HttpResponse response = client.execute(post);
            code = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            AppLogger.debug("Orch return status code:" + code);
            // The response body is not read on success.
            if (code == 200) {
                AppLogger.debug("Graphic CAPTCHA verification succeeded.");
                success = true;
            } else if (code == 502) {
                msg = model.context.getResources().getString(R.string.server_unavailable);
            } else {
                // For any other status the body must be a JSON object. If it has "code", that
                // value replaces the HTTP status and the message becomes the parsed error content.
                // For example, 400 with {"code":1234} reports 1234. Without "code", the raw body
                // and HTTP status are kept.
                msg = EntityUtils.toString(entity, "UTF-8");
                // A body that parses to something other than an object throws ClassCastException,
                // which is reported as a JSON error.
                JSONObject ret = (JSONObject) new JSONTokener(msg).nextValue();
                int retCode;
                if (ret.has("code")) {
                    retCode = ret.getInt("code");
                } else {
                    retCode = -1;
                }
                // 返回体带有code时使用解析后的错误信息
                if (retCode != -1) {
                    msg = OrchErrorManager.getErrorContent(msg).getContent();
                    code = retCode;
                }
            }
        } catch (UnknownHostException e) {
            // These IOException subclasses must be caught before the generic IOException handler,
            // or Java rejects the later catches as unreachable. Each one maps to its own
            // AuthStatus code.
            code = AuthStatus.UNKNOWNHOST.getValue();
            AppLogger.error(model.context.getString(R.string.server_unknown_host));
        } catch (HttpHostConnectException e) {
            code = AuthStatus.CONNECTERROR.getValue();
            AppLogger.debug(e.getMessage());
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            code = AuthStatus.TIMEOUT.getValue();
            AppLogger.error(e.getMessage());
        } catch (IOException e) {
            code = AuthStatus.UNKNOWNERROR.getValue();
            AppLogger.error(PrefsUtil.safeMessage(e.getMessage()));
        } catch (JSONException | ClassCastException e) {
            // msg may already hold the raw response body here, and it is logged along with the
            // exception.
            code = AuthStatus.JSONERROR.getValue();
            StringUtils.logException(e, new StringBuilder(), msg);
        } finally {
            client.getConnectionManager().shutdown();
        }

        // Unlike the messages sent from run, this failure message has no url entry, and content is
        // empty when an exception ended the request.
        if (handler != null && !success) {
            // 验证码失败，重新获取验证码
            Message message = new Message();
            Bundle data = new Bundle();
            data.putInt("code", code);
            data.putString("content", msg);
            data.putString("customerId", customerId);
            message.what = 12304;
            message.setData(data);
            handler.sendMessage(message);
        }
        return success;
    }
}
