/*
 * A dialog for SMS code verification. It shows the phone number and requests a code on a send tap,
 * or at once when needAutoSend is set. When the code view reports a complete code, it restarts
 * authentication with that code. onAuthStepResult saves login data on success, then either cancels
 * the dialog or fetches password rules and opens the change-password screen. Failures and send
 * results reach the user as messages that SmsResultHandler turns into prompts. Sending is locked
 * by canSend and a 60-second ResendCountDown, both unlocked through resetSendButton.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.controller.callback.AuthStepCallback;
import app.controller.callback.PwdRuleListCallback;
import app.util.StringUtils;
import app.common.PrefsUtil;
import com.dalraria.FirstLoginCPActivity;
import com.dalraria.R;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.view.VerifyCodeView;

import java.util.HashMap;

import org.json.JSONObject;
import org.json.JSONTokener;

public class SmsVerifyDialog extends Dialog implements AuthStepCallback {
    public String phoneNumber;
    public Context context;
    public TextView sendButton;
    public VerifyCodeView codeView;
    /**
     * This is the send lock: each send clears it and only resetSendButton restores it, so repeated
     * taps during the countdown do nothing.
     */
    public boolean canSend = true;
    /**
     * Handler(Callback) binds to the looper of the thread that builds the dialog, so posted
     * messages run SmsResultHandler on that thread.
     */
    public Handler handler = new Handler(new SmsResultHandler());
    /**
     * Set when a user-step failure reports a binding 401 conflict; the dialog then closes without
     * an error prompt.
     */
    public boolean bindingConflict = false;
    public String autoLogin;
    public SMSDlgParam dlgParam;
    /**
     * Null until the first send; a failed send cancels it.
     */
    public ResendCountDown resendTimer;
    public SmsVerifyDialog(final Context context, String phoneNumber, final String customerId, final String username,
                           final String url, String password, final String middleToken, boolean needAutoSend, String autoLogin) {
        super(context, R.style.TransparentDialog);
        this.context = context;
        this.setContentView(R.layout.sms_dialog);
        // Holds the request parameters plus the state callers read back: whether the dialog closed
        // normally, the seconds left to wait and the entered code.
        dlgParam = new SMSDlgParam(phoneNumber, customerId, username, url, password, "", 0L, middleToken, autoLogin);
        // Back presses and outside touches do not cancel it; only the close button or the auth
        // result code closes it.
        this.setCancelable(false);
        this.phoneNumber = phoneNumber;
        this.autoLogin = autoLogin;
        TextView phoneText = (TextView) findViewById(R.id.phoneNumber);
        this.sendButton = (TextView) findViewById(R.id.sendButton);
        int len = phoneNumber == null ? 0 : phoneNumber.length();
        // Only the last 15 characters are shown, e.g. an 18-character number drops its first 3. A
        // null number gives len 0 and is replaced just below.
        String shownNumber = len > 15 ? phoneNumber.substring(len - 15, len) : phoneNumber;
        if (phoneNumber == null || phoneNumber.length() == 0) {
            shownNumber = "Invalid Number";
        }
        phoneText.setText(shownNumber);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.debug("sms click send");
                if (canSend) {
                    canSend = false;
                    sendButton.setClickable(false);
                    sendButton.setTextColor(0xff888888);
                    // A null or empty URL only shows an error; no request or countdown starts.
                    if (url == null || "".equals(url)) {
                        PromptDialogs.showErrorInDialog(SmsVerifyDialog.this, R.string.get_verify_fail);
                    } else {
                        ApiClient apiClient = new ApiClient(context);
                        // Replace the last path segment with "/verification/send"
                        String sendUrl = url;
                        // e.g. "a/b/login" becomes "a/b/verification/send"; a URL without a slash
                        // is used unchanged.
                        int lastSlash = url.lastIndexOf("/");
                        if (lastSlash != -1) {
                            sendUrl = url.substring(0, lastSlash) + "/verification/send";
                        }
                        // customerId must parse as a decimal int, or NumberFormatException escapes
                        // this click handler. The handler passed here receives the send result.
                        apiClient.sendVerification(sendUrl, Integer.parseInt(customerId), username, SmsVerifyDialog.this.phoneNumber, true, middleToken, "", handler, null, true);
                        // The countdown starts at once, before the result is known; a failed send
                        // cancels it in SmsResultHandler.
                        resendTimer = new ResendCountDown(60 * 1000, 1000);
                        resendTimer.start();
                    }
                }
            }
        });

        ImageButton closeButton = (ImageButton) findViewById(R.id.smsCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                dlgParam.setClosedNormal(true);
            }
        });

        this.codeView = (VerifyCodeView) findViewById(R.id.codeView);
        // Authentication reruns with this dialog as the callback, so its outcome lands in
        // onAuthStepResult.
        codeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void inputComplete(String verifyCodeString) {
                new ApiClient(context).startAuth(customerId, password, username, url, null, SmsVerifyDialog.this, verifyCodeString,
                        middleToken, true, LoginUIStyle.USERNAME_UI, false, null, null, null, null, null);
            }
        });
        // performClick() runs the send path synchronously, so canSend is already false for the
        // line below.
        if (needAutoSend) {
            sendButton.performClick();
        }
        // The button stays unclickable after an auto-send and is clickable otherwise.
        sendButton.setClickable(canSend);
    }

    /**
     * Static but acts on the given dialog; the countdown's end and a failed send both call it to
     * unlock sending.
     */
    public static void resetSendButton(SmsVerifyDialog dialog) {
        dialog.sendButton.setClickable(true);
        dialog.sendButton.setTextColor(dialog.context.getResources().getColor(R.color.main_color1));
        dialog.sendButton.setText(R.string.message_resend);
        dialog.canSend = true;
        // While sending is unlocked, the wait seconds hold -1 instead of a remaining count.
        dialog.dlgParam.setWaitSecond(-1L);
    }

    /**
     * Copies the code now in the code view into dlgParam and returns that same shared object.
     */
    public SMSDlgParam collectParam() {
        String otp = codeView.getEditContent();
        dlgParam.setValidate(otp);
        return dlgParam;
    }

    @Override
    public void onAuthStepResult(AuthStep step, AuthMethod method, ResponseResult responseResult,
                                  String customerId, String password, String username,
                                  String authUrl, String sn) {
        // Starts as 0x3001, which SmsResultHandler shows as a server error; later branches change
        // or keep it.
        Message msg = new Message();
        msg.what = 0x3001;
        AppLogger.debug("sms doWithAuthResult resDto:" + responseResult);
        int returnCode = responseResult.getCode();
        String returnMsg = responseResult.getContent();
        // Code 0 is success, but only a JSON object holding X-LW-AUTH-HEADER counts. Anything
        // else, including unparseable content, posts the 0x3001 message.
        if (returnCode == 0) {
            AppLogger.info(context.getString(R.string.verify_success));
            try {
                JSONObject jb = (JSONObject) new JSONTokener(returnMsg).nextValue();
                if (jb.has("X-LW-AUTH-HEADER")) {
                    boolean needReset = false;
                    // An absent needResetPassword means no reset.
                    if (jb.has("needResetPassword")) {
                        needReset = jb.getBoolean("needResetPassword");
                        AppLogger.debug("return needResetPassword");
                    } else {
                        AppLogger.debug("no-return needResetPassword");
                    }
                    AppLogger.debug("needResetPassword:" + needReset);
                    if (needReset) {
                        // Only the URL, token and customer id are saved on this path; the username
                        // and password are not.
                        final HashMap<String, String> authInfo = new HashMap<>();
                        authInfo.put("AUTHURL", authUrl);
                        authInfo.put("TOKEN", jb.getString("X-LW-AUTH-HEADER"));
                        authInfo.put("CUSTOMERID", customerId);
                        PrefsUtil.saveAll(authInfo);

                        AppLogger.debug("begin req pwd rule");
                        ApiClient apiClient = new ApiClient(context);
                        apiClient.requestPwdRule(authUrl, customerId, new PwdRuleListCallback() {
                            @Override
                            public void onRuleListLoaded(final FirstPwdRuleArr pwdRule, int count, String errorMsg) {
                                // context must be an Activity or the cast throws. The work is
                                // posted to its UI thread, where the activity start and dismissal
                                // run.
                                final Activity activity = (Activity) context;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppLogger.debug(StringUtils.newStringBuilder("cryptographicRule pwdRule:").append(pwdRule).toString());
                                        Intent intent = new Intent();
                                        intent.setClass(activity, FirstLoginCPActivity.class);
                                        intent.putExtra("ChangePWDType", "1");
                                        intent.putExtra("pwdRule", pwdRule);
                                        activity.startActivityForResult(intent, 10006);

                                        // The dialog closes only after the change-password screen
                                        // starts, and is marked as a normal close.
                                        SmsVerifyDialog.this.dismiss();
                                        SmsVerifyDialog.this.dlgParam.setClosedNormal(true);
                                    }
                                });
                            }
                        });
                    } else {
                        AppLogger.info(context.getString(R.string.login_account_success, username));
                        HashMap<String, String> authInfo = new HashMap<>();
                        // allowChangePass is stored as "1" or "0", and defaults to "1" when the
                        // reply omits it.
                        if (jb.has("allowChangePass")) {
                            boolean boolPass = jb.getBoolean("allowChangePass");
                            String allowChangePass = boolPass ? "1" : "0";
                            authInfo.put("allowChangePass", allowChangePass);
                        } else {
                            authInfo.put("allowChangePass", "1");
                        }
                        authInfo.put("USERNAME", username);
                        authInfo.put("PASSWORD", password);
                        authInfo.put("CUSTOMERID", customerId);
                        authInfo.put("AUTHURL", authUrl);
                        authInfo.put("TOKEN", jb.getString("X-LW-AUTH-HEADER"));
                        authInfo.put("AUTOLOGIN", autoLogin);
                        authInfo.put("SN", sn);
                        authInfo.put("OUTERAUTH", "0");
                        PrefsUtil.saveAll(authInfo);
                        // Marked before cancel(), which notifies any cancel listener and then
                        // dismisses. This is the only path here that closes by cancel.
                        this.dlgParam.setClosedNormal(true);
                        this.cancel();
                    }
                } else {
                    AppLogger.error(context.getString(R.string.json_error) + returnMsg);
                    AppLogger.error(context.getString(R.string.return_fail));
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                AppLogger.error(context.getString(R.string.json_error) + returnMsg);
                AppLogger.error(context.getString(R.string.return_fail));
                handler.sendMessage(msg);
            }
        } else if (returnCode == AuthStatus.TIMEOUT.getValue()) {
            msg.what = 0x3002;
            handler.sendMessage(msg);
        } else if (AuthStep.USER.equals(step)) {
            String errorInfo = "";
            if (returnMsg == null || returnMsg.length() == 0) {
                errorInfo = context.getResources().getString(R.string.username_password_error);
            } else {
                errorInfo = returnMsg;
            }
            boolean isBindingErr = false;
            if (returnMsg != null && returnMsg.contains("binding")) {
                isBindingErr = true;
            }
            // Both "binding" and "401" must appear to set bindingConflict and close silently. A
            // binding message without 401 is shown like any other error.
            if (isBindingErr && returnMsg.contains("401")) {
                this.bindingConflict = true;
                this.dismiss();
            } else {

                msg.what = 0x3003;
                Bundle bundle = new Bundle();
                bundle.putString("info", errorInfo);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
            // Logged in both the conflict case and the error-prompt case.
            AppLogger.error(context.getString(R.string.login_error_detail, returnCode, username, customerId));
        }
    }

    @Override
    public void setForgetPasswordEnabled(boolean enabled) {
        // No-op for SMS verification
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        // Errors are handled via Handler in this class
    }

    /**
     * Turns message codes into prompts: 0x3000 is a send result, 0x3001 a server error, 0x3002 a
     * timeout and 0x3003 a text error carried under "info".
     */
    public class SmsResultHandler implements Handler.Callback {  //short message result
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0x3000) {
                Bundle data = msg.getData();
                int statusCode = data.getInt("code");
                String statusMsg = data.getString("content");
                // Status 200 means the code was sent; the countdown keeps running.
                if (statusCode == 200) {
                    AppLogger.info(context.getString(R.string.message_sent));
                    PromptDialogs.showSuccess(getContext(), R.string.message_sent_success);
                } else {
                    //发送失败
                    if (resendTimer != null) {
                        // The countdown stops and the button unlocks at once, so the user can
                        // retry.
                        resendTimer.cancel();
                    }
                    SmsVerifyDialog.resetSendButton(SmsVerifyDialog.this);
                    // With no message text, the prompt is chosen by status code; otherwise the
                    // server's text is shown as is.
                    if (statusMsg == null || statusMsg.isEmpty()) {
                        if (statusCode == AuthStatus.TIMEOUT.getValue()) {
                            PromptDialogs.showErrorInDialog(SmsVerifyDialog.this, R.string.auth_timeout);
                        } else if (statusCode == AuthStatus.JSONERROR.getValue()) {
                            PromptDialogs.showErrorInDialog(SmsVerifyDialog.this, R.string.username_password_error);
                        }else {
                            String errorMsg = getContext().getResources().getString(R.string.auth_system_error);
                            PromptDialogs.showErrorTextInDialog(SmsVerifyDialog.this, String.format(errorMsg, statusCode, ""));
                        }
                    } else {
                        AppLogger.error(context.getString(R.string.sms_send_error) + statusMsg);
                        PromptDialogs.showErrorTextInDialog(SmsVerifyDialog.this, statusMsg);
                    }
                }
            } else if (msg.what == 0x3001) {
                PromptDialogs.showErrorInDialog(SmsVerifyDialog.this, R.string.server_error);
            } else if (msg.what == 0x3002) {
                PromptDialogs.showErrorInDialog(SmsVerifyDialog.this, R.string.auth_timeout);
            } else if (msg.what == 0x3003) {
                String info = msg.getData().getString("info");
                PromptDialogs.showErrorTextInDialog(SmsVerifyDialog.this, info);
            }

            // Returning true consumes every message, including codes not matched above.
            return true;
        }
    }

    /**
     * Counts down while sending is locked, showing whole seconds on the button and mirroring them
     * into dlgParam; onFinish unlocks sending.
     */
    public class ResendCountDown extends CountDownTimer {

        public ResendCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division floors, e.g. 59999 ms gives 59. The test skips 0, so a tick under
            // one second leaves the previous text.
            long second = millisUntilFinished / 1000L;
            if (second > 0.1) {
                sendButton.setText(second + "s");
                dlgParam.setWaitSecond(second);
            }

        }

        @Override
        public void onFinish() {
            resetSendButton(SmsVerifyDialog.this);
        }
    }
}
