/*
 * Posts the username to the forgot-password endpoint and sends the reply to the handler as message
 * 12304 in a Bundle. The reply is parsed into the reset options: method, phone, mailbox and their
 * middle tokens. The password rules are not taken from this request but from the earlier pwdInfo
 * reply. The response code and raw content are set whatever the outcome, so the receiver should
 * check code before relying on the other keys.
 */
package app.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;

import org.json.JSONObject;

import app.common.PrefsUtil;

/**
 * Asks the auth server how the user may reset the password (phone, mailbox) and hands the answer,
 * with the org's password rules, to the forgot-password screen.
 */
public class ForgotPwdModeTask implements Runnable {

    public final ApiClient model;
    public final String url;
    public final String serialNumber;
    public final String customerId;
    public final String forgetToken;
    public final ApiClient.PwdModeResult pwdInfo;
    public final String username;
    public final Handler handler;

    public ForgotPwdModeTask(ApiClient model, String url, String serialNumber, String customerId, String forgetToken,
                             ApiClient.PwdModeResult pwdInfo, String username, Handler handler) {
        this.model = model;
        this.url = url;
        this.serialNumber = serialNumber;
        this.customerId = customerId;
        this.forgetToken = forgetToken;
        this.pwdInfo = pwdInfo;
        this.username = username;
        this.handler = handler;
    }

    @Override
    public void run() {
        ResponseResult result = model.send(model.forgotPost(url, customerId, forgetToken), ApiClient.json("username", username), null);
        JSONObject mode = ApiClient.parse(result);
        Bundle data = new Bundle();
        data.putString("content", result.content);
        // The url passed on is the stored AUTHURL, defaulting to empty, not the url this task
        // posted to.
        data.putString("url", PrefsUtil.getString("AUTHURL", ""));
        data.putString("customerId", customerId);
        data.putString("username", username);
        // When parse gives null, resetPwdMethod, the contact keys and pwdRule are left out of the
        // Bundle.
        if (mode != null) {
            data.putInt("resetPwdMethod", mode.optInt("resetPwdMethod"));
            for (String key : new String[]{"phone", "mailbox", "phoneMiddleToken", "mailboxMiddleToken"}) {
                data.putString(key, mode.optString(key));
            }
            // pwdInfo.content is wrapped with code 200 for ApiClient.gson; a null result falls
            // back to an empty FirstPwdRuleArr, so pwdRule is set whenever mode parsed.
            FirstPwdRuleArr rules = ApiClient.gson(new ResponseResult(200, pwdInfo.content), FirstPwdRuleArr.class);
            data.putSerializable("pwdRule", rules != null ? rules : new FirstPwdRuleArr());
        }
        data.putInt("code", result.code);
        Message msg = handler.obtainMessage(12304);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
