/*
 * Drives the login screen: autoLogin reads saved credentials and the AUTOLOGIN / AUTOLOGINOUT
 * preferences to decide whether to start a login by itself, login checks the input and hands it to
 * loginPresenter.startAuth, and onAuthStepResult receives the outcome. That callback works on the
 * UI thread and picks a path from the result code and the response keys. It may store the token
 * and session values and open the main screen, or send the user to a password reset, OTP or SMS
 * check. It may also redraw the form through switchLoginUIStyle or show an error. The steps share
 * uiStyle, isManual, authRunning and the preference keys, and views such as loginButton,
 * passwordInput and the checkboxes are inherited rather than declared here.
 */
package com.dalraria;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.SmsVerifyDialog;
import app.ui.FeatureFlags;
import app.auth.GsonHolder;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.auth.ApiClient;
import app.controller.callback.PwdRuleListCallback;

import app.common.PrefsUtil;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends BaseLoginActivity {
    public TextView titleView;
    public EditText usernameInput;
    public ImageButton clearPwdButton;
    /**
     * Chooses which preference gates automatic login in autoLogin. When true, AUTOLOGINOUT
     * decides, and only a saved customer ID and password are needed. When false, AUTOLOGIN
     * decides, and a saved username is also required.
     */
    public boolean outerAuth;
    public ImageView logoView;
    /**
     * Passed as is to loginPresenter.startAuth on every login call. It is reset to false through
     * setAuthRunning just before the main screen opens after a successful login.
     */
    public boolean authRunning = false;

    public LinearLayout usernameLayout;
    public LinearLayout customerLayout;
    public LinearLayout passwordLayout;

    public LinearLayout ssoDingLayout;
    public TextView accountHintView;
    public TextView switchUiView;

    public boolean uiSwitching = false;

    // Clicks are ignored while a login is loading or an SSO / DingTalk item is selected
    public static boolean isClickDisabled(LoginActivity activity) {
        // The combined result is computed first, so the debug lines below only report each part
        // and never change the return value.
        boolean disabled = activity.loginButton.loading || activity.usernameLoginButton.loading
                || activity.dingLayout.isSelected() || activity.ssoLayout.isSelected()
                || activity.loadingLayout.getVisibility() == View.VISIBLE;
        AppLogger.debug("disableClick continueBtn.isLoading(): " + activity.loginButton.loading);
        AppLogger.debug("disableClick loginBtn.isLoading(): " + activity.usernameLoginButton.loading);
        AppLogger.debug("disableClick dingItemCl.isSelected(): " + activity.dingLayout.isSelected());
        AppLogger.debug("disableClick ssoItemCl.isSelected(): " + activity.ssoLayout.isSelected());
        AppLogger.debug("disableClick localLoadingLinear.getVisibility() == View.VISIBLE: "
                + (activity.loadingLayout.getVisibility() == View.VISIBLE));
        return disabled;
    }

    /**
     * Static so callers holding only the activity reference can set the flag. It returns the value
     * it was given so it can be used inside an expression.
     */
    public static boolean setAuthRunning(LoginActivity activity, boolean running) {
        activity.authRunning = running;
        return running;
    }

    public final void autoLogin(boolean usePasswordInput, boolean privacyReturn) {
        // Keys missing from the saved map become empty strings, so the isEmpty checks below work
        // on "" rather than on a missing entry.
        HashMap<String, String> authInfo = (HashMap<String, String>) PrefsUtil.getAuthInfo();
        String savedUsername = (authInfo.containsKey("USERNAME")) ? authInfo.get("USERNAME") : "";
        String savedPassword = (authInfo.containsKey("PASSWORD")) ? authInfo.get("PASSWORD") : "";
        // usePasswordInput prefers what is typed in the password field over the stored PASSWORD.
        String password = (usePasswordInput) ? passwordInput.getText().toString() : savedPassword;
        String savedCustomerId = (authInfo.containsKey("CUSTOMERID")) ? authInfo.get("CUSTOMERID") : "";
        String savedCustomerIdStr = (authInfo.containsKey("CUSTOMERIDSTR")) ? authInfo.get("CUSTOMERIDSTR") : "";
        String authUrl = (authInfo.containsKey("AUTHURL")) ? authInfo.get("AUTHURL") : "";
        String token = (authInfo.containsKey("TOKEN")) ? authInfo.get("TOKEN") : "";
        // "-1" is the default read back when a preference has never been written. The block below
        // uses it to seed each flag once, without overwriting a choice already stored.
        String rememberState = PrefsUtil.getString("AUTOLOGIN", "-1");
        String autoLoginState = PrefsUtil.getString("AUTOLOGINOUT", "-1");

        // CUSTOMERIDSTR wins when present. For example, CUSTOMERIDSTR "" and CUSTOMERID "acme"
        // give "acme", while CUSTOMERIDSTR "ACME-01" gives "ACME-01".
        String customerIdStr = savedCustomerIdStr.isEmpty() ? savedCustomerId : savedCustomerIdStr;

        // In outer-auth mode, an unset AUTOLOGINOUT becomes "1" only when both token and password
        // exist, and an unset AUTOLOGIN becomes "0". In the other mode the roles swap: AUTOLOGIN
        // gets the token-and-password test and AUTOLOGINOUT is seeded with "0".
        if (outerAuth) {
            if ("-1".equals(autoLoginState)) {
                if (token.isEmpty() || password.isEmpty()) {
                    PrefsUtil.putString("AUTOLOGINOUT", "0");
                } else {
                    PrefsUtil.putString("AUTOLOGINOUT", "1");
                }
            }
            if ("-1".equals(rememberState)) {
                PrefsUtil.putString("AUTOLOGIN", "0");
            }
        } else {
            if ("-1".equals(rememberState)) {
                if (token.isEmpty() || password.isEmpty()) {
                    PrefsUtil.putString("AUTOLOGIN", "0");
                } else {
                    PrefsUtil.putString("AUTOLOGIN", "1");
                }
            }
            if ("-1".equals(autoLoginState)) {
                PrefsUtil.putString("AUTOLOGINOUT", "0");
            }
        }
        // Read again because the block above may just have written them. The checkboxes then
        // mirror exactly what is stored.
        rememberState = PrefsUtil.getString("AUTOLOGIN", "-1");
        autoLoginState = PrefsUtil.getString("AUTOLOGINOUT", "-1");
        rememberCheckBox.setChecked("1".equals(rememberState));
        autoLoginCheckBox.setChecked("1".equals(autoLoginState));

        // Returning from the privacy step logs in at once, using saved values or, where those are
        // empty, what is typed. It does so only if a customer ID was saved, and it returns in
        // every case so the automatic paths below never run as well.
        if (privacyReturn) {
            String customerId = customerIdStr.isEmpty() ? customerIdInput.getText().toString() : customerIdStr;
            String username = savedUsername.isEmpty() ? usernameInput.getText().toString() : savedUsername;
            if (!savedCustomerId.isEmpty()) {
                // The button is disabled before login starts, so a second tap cannot start a
                // parallel attempt while this one runs.
                setLoginButtonEnabled("customerId.isEmpty()", false);
                login(customerId, password, username, authUrl, token);
            }
            return;
        }

        // Username-style auto login needs a saved customer ID, password and username. If AUTOLOGIN
        // is "1" it shows the spinner and logs in. Otherwise it sets the logout flag and clears
        // the password field, so the user must type it again.
        if (!outerAuth && !"".equals(savedCustomerId) && !"".equals(password) && !"".equals(savedUsername)) {
            if (rememberState.equals("1")) {
                usernameLoginButton.startLoading();
                login(customerIdStr, password, savedUsername, authUrl, token);
            } else {
                AppLogger.debug("auto login not checked");
                PrefsUtil.setLogoutFlag(true);
                passwordInput.setText("");
            }
            return;
        }

        // The customer-style path goes on only in outer-auth mode with a non-empty password and
        // saved CUSTOMERID. The username is not required here and is passed along even if empty.
        if (!(outerAuth && !"".equals(password) && !"".equals(savedCustomerId))) {
            return;
        }
        // Same split as above, but gated by AUTOLOGINOUT and using loginButton's spinner instead
        // of usernameLoginButton's.
        if (!autoLoginState.equals("1")) {
            AppLogger.debug("auto login not checked in customer UI");
            PrefsUtil.setLogoutFlag(true);
            passwordInput.setText("");
        } else {
            loginButton.startLoading();
            login(customerIdStr, password, savedUsername, authUrl, token);
        }
    }


    /**
     * Convenience overload that passes no auth configuration to the full login.
     */
    public final void login(String customerId, String pwd, String user, String url, String token) {
        login(customerId, pwd, user, url, token, null);
    }

    /**
     * Checks run in order and each failure shows a message, re-enables the button and returns
     * without contacting the presenter. An empty customer ID is rejected in every UI style. The
     * empty, length and 64-character checks on username and password apply only in USERNAME_UI, so
     * a 65-character username there gives username_not_max_input.
     */
    public final void login(String customerId, String pwd, String user, String url, String authHeader, AuthConfigsDto authConfigsDto) {
        if ("".equals(customerId)) {
            PromptDialogs.showError(LoginActivity.this,R.string.null_customer_id);
            setLoginButtonEnabled("continueBtn", true);
            return;
        }
        if (uiStyle == LoginUIStyle.USERNAME_UI && ("".equals(pwd) || "".equals(user))) {
            PromptDialogs.showError(LoginActivity.this,R.string.pwd_name_Empty);
            setLoginButtonEnabled("pwd name empty", true);
            return;
        }
        if (uiStyle == LoginUIStyle.USERNAME_UI && user.length() > 64) {
            PromptDialogs.showError(LoginActivity.this,R.string.username_not_max_input);
            setLoginButtonEnabled("username.length() > 64", true);
            return;
        }
        if (uiStyle == LoginUIStyle.USERNAME_UI && pwd.length() > 64) {
            PromptDialogs.showError(LoginActivity.this,R.string.password_not_max_input);
            setLoginButtonEnabled("password.length() > 64", true);
            return;
        }
        // The current authRunning, uiStyle and isManual values are passed along, and the activity
        // itself is passed in several callback positions.
        loginPresenter.startAuth(customerId, pwd, user, url, authHeader, LoginActivity.this,
                "", "", authRunning, uiStyle, isManual, LoginActivity.this, null, authConfigsDto,
                LoginActivity.this, LoginActivity.this);
    }

    /**
     * Only CUSTOMER_UI and USERNAME_UI change any views, so other styles leave the layout as it
     * is. In USERNAME_UI the method's auth type chooses between the password form and the SSO /
     * DINGDING panel, and the method is also saved for later.
     */
    public final void switchLoginUIStyle(AuthMethod method) {
        AppLogger.debug("m_OuterAuth:" + outerAuth);
        AppLogger.debug("switchLoginUIStyle method:" + method);
        if (uiStyle == LoginUIStyle.CUSTOMER_UI) {
            usernameLayout.setVisibility(View.GONE);
            customerLayout.setVisibility(View.VISIBLE);
        } else if (uiStyle == LoginUIStyle.USERNAME_UI) {
            usernameLayout.setVisibility(View.VISIBLE);
            customerLayout.setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the link's space in the layout, so the rows around
            // it don't move when it is switched off.
            if (forgetPasswordEnabled)
                forgetPasswordView.setVisibility(View.VISIBLE);
            else
                forgetPasswordView.setVisibility(View.INVISIBLE);

            if (method != null) {
                // "DINGDING_SSO" shows both item rows, while "SSO" and "DINGDING" show one row
                // each. In all three the password form and account hint are hidden.
                if (method.getAuthType().equals("DINGDING_SSO")) {
                    passwordLayout.setVisibility(View.GONE);
                    ssoDingLayout.setVisibility(View.VISIBLE);

                    dingLayout.setVisibility(View.VISIBLE);
                    ssoLayout.setVisibility(View.VISIBLE);
                    accountHintView.setVisibility(View.GONE);
                } else if (method.getAuthType().equals("SSO")) {
                    passwordLayout.setVisibility(View.GONE);
                    ssoDingLayout.setVisibility(View.VISIBLE);

                    dingLayout.setVisibility(View.GONE);
                    ssoLayout.setVisibility(View.VISIBLE);
                    accountHintView.setVisibility(View.GONE);
                } else if (method.getAuthType().equals("DINGDING")) {
                    passwordLayout.setVisibility(View.GONE);
                    ssoDingLayout.setVisibility(View.VISIBLE);

                    dingLayout.setVisibility(View.VISIBLE);
                    ssoLayout.setVisibility(View.GONE);
                    accountHintView.setVisibility(View.GONE);
                } else {
                    // Any other auth type keeps the password form. The SSO and DINGDING rows and
                    // the switch link follow isHasSSO and isHasDingDing: if neither is set, the
                    // link and both rows are gone, and if either is set, the link and the matching
                    // rows show.
                    accountHintView.setVisibility(View.VISIBLE);

                    passwordLayout.setVisibility(View.VISIBLE);
                    ssoDingLayout.setVisibility(View.GONE);

                    if (!method.isHasSSO()) {
                        ssoLayout.setVisibility(View.GONE);
                        if (!method.isHasDingDing()) {
                            switchUiView.setVisibility(View.GONE);
                            dingLayout.setVisibility(View.GONE);
                        } else {
                            switchUiView.setVisibility(View.VISIBLE);
                            dingLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        switchUiView.setVisibility(View.VISIBLE);
                        ssoLayout.setVisibility(View.VISIBLE);
                        if (!method.isHasDingDing()) {
                            dingLayout.setVisibility(View.GONE);
                        } else {
                            dingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    if (method.isHasSSO() || method.isHasDingDing()) {
                        // Fires whatever click handler switchUiView has, as if the user tapped it.
                        // This happens only when an SSO or DINGDING option exists.
                        switchUiView.performClick();
                    }
                }
            } else {
                // With no method, the plain password form shows and there is no switch link.
                passwordLayout.setVisibility(View.VISIBLE);
                ssoDingLayout.setVisibility(View.GONE);
                switchUiView.setVisibility(View.GONE);
            }
            if (method != null) {
                // Stored as JSON under METHOD_STR. clearSavedCredentials later blanks this key.
                String methodStr = GsonHolder.getGson().toJson(method, AuthMethod.class);
                PrefsUtil.putString("METHOD_STR", methodStr);
                AppLogger.debug("method:" + methodStr);
            } else {
                AppLogger.debug("method: methodStr null");
            }
        }
    }

    @Override
    public void onAuthStepResult(final AuthStep authStep,
                                 final AuthMethod method,
                                 final ResponseResult result,
                                 final String customerId,
                                 final String pwd,
                                 final String user,
                                 final String url,
                                 final String sn) {
        // All handling is posted with runOnUiThread because it updates views and starts
        // activities. The parameters are final so the Runnable can capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug("login doWithAuthResult resultDto:" + result);
                int	rescode = result.getCode();
                String resultContent = result.getContent();
                // Removes any pending timeout callbacks so a timeout cannot fire after a real
                // result has arrived. The handler is dropped afterwards.
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
                // Each result ends the manual attempt, so the next call to startAuth sees isManual
                // as false unless it is set again.
                isManual = false;

                // The button comes back for every code except success and OPEN_BROWSER. The
                // success branches re-enable it themselves wherever the screen stays open, and
                // OPEN_BROWSER does so in its own branch.
                if (rescode != AuthStatus.OPEN_BROWSER.getValue()
                        && rescode != 0) {
                    LoginActivity.this.setLoginButtonEnabled("i != AuthStatus.OPEN_BROWSER.getValue() && i != 0", true);
                }

                String thirdPartyUser = "";
                if (rescode == 0) {
                    try {
                        // A top-level value that is not a JSON object makes the cast throw
                        // ClassCastException, which the catch below handles. The branch is picked
                        // by which key is present, checked in this order: X-LW-AUTH-HEADER,
                        // otpMiddleToken, then phoneNumber or middleToken.
                        JSONObject object = (JSONObject) new JSONTokener(resultContent).nextValue();
                        if (object.has("X-LW-AUTH-HEADER")) {
                            boolean needResetPassword;
                            // A missing needResetPassword counts as false, so the normal success
                            // path runs.
                            if (object.has("needResetPassword")) {
                                needResetPassword = object.getBoolean("needResetPassword");
                                AppLogger.debug("return needResetPassword");
                            } else {
                                AppLogger.debug("no-return needResetPassword");
                                needResetPassword = false;
                            }
                            AppLogger.debug("needResetPassword:" + needResetPassword);
                            if (needResetPassword) {
                                // Only AUTHURL, TOKEN and CUSTOMERID are saved before the rule
                                // request, not the full session map. The return after the request
                                // means no main screen opens and no other session values are
                                // written.
                                HashMap<String, String> tokenMap = new HashMap<>();
                                tokenMap.put("AUTHURL", url);
                                tokenMap.put("TOKEN", object.getString("X-LW-AUTH-HEADER"));
                                tokenMap.put("CUSTOMERID", customerId);
                                PrefsUtil.saveAll(tokenMap);
                                AppLogger.debug("begin req pwd rule");
                                loginPresenter.requestPwdRule(url, customerId, new PwdRuleListCallback() {
                                    @Override
                                    public void onRuleListLoaded(final FirstPwdRuleArr pwdRule, int code, String message) {
                                        // The rule callback is posted to the UI thread again
                                        // before it touches the button and starts
                                        // FirstLoginCPActivity with ChangePWDType "1" and request
                                        // code 10006.
                                        LoginActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                LoginActivity.this.setLoginButtonEnabled("login needResetPassword", true);
                                                AppLogger.debug("cryptographicRule pwdRule:" + String.valueOf(pwdRule));
                                                Intent intent = new Intent();
                                                intent.setClass(LoginActivity.this, FirstLoginCPActivity.class);
                                                intent.putExtra("ChangePWDType", "1");
                                                intent.putExtra("pwdRule", pwdRule);
                                                LoginActivity.this.startActivityForResult(intent, 10006);
                                            }
                                        });
                                    }
                                });
                                return;
                            }
                            // Username-based styles log the typed user. CUSTOMER_UI, SSO and
                            // DINGDING instead take accountName from the response and store it as
                            // THIRD_PARTY_USER, and only when it is non-empty.
                            if (uiStyle != LoginUIStyle.CUSTOMER_UI && uiStyle != LoginUIStyle.SSO
                                    && uiStyle != LoginUIStyle.DINGDING) {
                                AppLogger.info(getString(R.string.login_user_log, user));
                            } else {
                                if (object.has("accountName")) {
                                    thirdPartyUser = object.getString("accountName");
                                }
                                if (!TextUtils.isEmpty(thirdPartyUser)) {
                                    PrefsUtil.putString("THIRD_PARTY_USER", thirdPartyUser);
                                    AppLogger.info(getString(R.string.login_user_log, thirdPartyUser));
                                }
                            }
                            HashMap<String, String> paramsMap = new HashMap<>();
                            // allowChangePass becomes "1" or "0", and it defaults to "1" when the
                            // response leaves it out.
                            if (object.has("allowChangePass")) {
                                paramsMap.put("allowChangePass", object.getBoolean("allowChangePass") ? "1" : "0");
                            } else {
                                paramsMap.put("allowChangePass", "1");
                            }
                            paramsMap.put("USERNAME", user);
                            // A null or empty password, for example from a login with no typed
                            // password, is stored as the literal "*****" instead.
                            paramsMap.put("PASSWORD", (pwd != null && !pwd.isEmpty()) ? pwd : "*****");
                            paramsMap.put("CUSTOMERID", customerId);
                            paramsMap.put("AUTHURL", url);
                            paramsMap.put("TOKEN", object.getString("X-LW-AUTH-HEADER"));
                            paramsMap.put("SN", sn);
                            // The checkbox states are saved here. autoLogin reads these keys the
                            // next time it runs.
                            paramsMap.put("AUTOLOGINOUT", autoLoginCheckBox.isChecked() ? "1" : "0");
                            paramsMap.put("AUTOLOGIN", rememberCheckBox.isChecked() ? "1" : "0");
                            // OUTERAUTH records the flow that succeeded: "1" for OAUTH2, "2" for
                            // DingAUTH, and "0" for anything else.
                            if (authStep == AuthStep.OAUTH2) {
                                paramsMap.put("OUTERAUTH", "1");
                            } else if (authStep == AuthStep.DingAUTH) {
                                paramsMap.put("OUTERAUTH", "2");
                            } else {
                                paramsMap.put("OUTERAUTH", "0");
                            }
                            PrefsUtil.saveAll(paramsMap);
                            Intent intent = new Intent();
                            // FeatureFlags.enabled chooses which main activity opens. The same
                            // choice is repeated in the SMS cancel path below.
                            if (FeatureFlags.enabled) {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            }
                            // authRunning is cleared and the dialog and loading animation are
                            // removed before the next screen starts and this activity finishes.
                            LoginActivity.setAuthRunning(LoginActivity.this, false);
                            PromptDialogs.dismissDialog();
                            stopLoadingAnimation();
                            startActivity(intent);
                            finish();
                            return;
                        } else if (object.has("otpMiddleToken")) {
                            // OTPTOKEN is set to "1" before the OTP screen opens. The user extra
                            // comes from the response's accountName, not the typed user, and is
                            // empty when absent.
                            PrefsUtil.putString("OTPTOKEN", "1");
                            LoginActivity.this.setLoginButtonEnabled("otp auth i == 0", true);
                            String otpMiddleToken = object.getString("otpMiddleToken");
                            String otpKey = object.has("otpKey") ? object.getString("otpKey") : "";
                            String accountName = object.has("accountName") ? object.getString("accountName") : "";
                            Intent intent = new Intent();
                            intent.putExtra("otpMiddleToken", otpMiddleToken);
                            intent.putExtra("autoLoginOut", autoLoginCheckBox.isChecked() ? "1" : "0");
                            intent.putExtra("autoLogin", rememberCheckBox.isChecked() ? "1" : "0");
                            intent.putExtra("user", accountName);
                            intent.putExtra("password", pwd);
                            intent.putExtra("url", url);
                            intent.putExtra("customerId", customerId);
                            // Flows other than OAUTH2 and DingAUTH reset OUTERAUTH to "0" and
                            // blank THIRD_PARTY_USER. The two outer flows record "1" or "2" and
                            // pass ApiClient.identityProvider to the OTP screen.
                            if (authStep != AuthStep.OAUTH2 && authStep != AuthStep.DingAUTH) {
                                PrefsUtil.putString("OUTERAUTH", "0");
                                PrefsUtil.putString("THIRD_PARTY_USER", "");
                            } else {
                                if (object.has("accountName")) {
                                    thirdPartyUser = object.getString("accountName");
                                }
                                if (!thirdPartyUser.isEmpty()) {
                                    PrefsUtil.putString("THIRD_PARTY_USER", thirdPartyUser);
                                }
                                if (authStep == AuthStep.OAUTH2) {
                                    PrefsUtil.putString("OUTERAUTH", "1");
                                    intent.putExtra("identityProvider", ApiClient.identityProvider);
                                } else if (authStep == AuthStep.DingAUTH) {
                                    PrefsUtil.putString("OUTERAUTH", "2");
                                    intent.putExtra("identityProvider", ApiClient.identityProvider);
                                }
                            }
                            // A non-empty otpKey opens OtpActivity with that key. Otherwise
                            // OtpCodeVerify opens with hiddenLostPhone false. Both use request
                            // code 10001.
                            if (!otpKey.isEmpty()) {
                                intent.putExtra("otpkey", otpKey);
                                intent.setClass(getApplicationContext(), OtpActivity.class);
                                startActivityForResult(intent, 10001);
                                return;
                            }
                            intent.putExtra("hiddenLostPhone", false);
                            intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                            startActivityForResult(intent, 10001);
                            return;
                        } else if (object.has("phoneNumber") || object.has("middleToken")) {
                            LoginActivity.this.setLoginButtonEnabled("phoneNumber auth i == 0", true);
                            String phoneNumber = object.has("phoneNumber") ? object.getString("phoneNumber") : "";
                            // Without middleToken this falls back to thirdPartyUser, which is
                            // still "" in this branch because only the other branches assign it.
                            String middleToken = object.has("middleToken") ? object.getString("middleToken") : thirdPartyUser;
                            String autoLogin = rememberCheckBox.isChecked() ? "1" : "0";
                            smsDialog = new SmsVerifyDialog(LoginActivity.this, phoneNumber, customerId, user,
                                    url, pwd, middleToken, true, autoLogin);
                            try {
                                // BadTokenException is thrown when the activity's window can no
                                // longer host a dialog. It is only logged, and the setup below
                                // still runs on the same dialog object.
                                smsDialog.show();
                            } catch (WindowManager.BadTokenException ex) {
                                AppLogger.error(getString(R.string.sms_dialog_error_log) + ex.getMessage());
                            }
                            // Set even if show failed. Only the dismiss listener clears it, and
                            // only when the dialog reports a normal close.
                            smsDialogPending = Boolean.TRUE;
                            Window window = smsDialog.getWindow();
                            if (window != null) {
                                WindowManager.LayoutParams attributes = window.getAttributes();
                                // The dialog takes 80% of the screen width, centred, so a
                                // 1080-pixel-wide display gives a width of 864.
                                attributes.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8);
                                window.setAttributes(attributes);
                                window.setGravity(Gravity.CENTER);
                            }
                            // Cancelling the SMS dialog goes straight to the main screen and
                            // finishes this activity.
                            smsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    Intent intent = new Intent();
                                    if (FeatureFlags.enabled) {
                                        intent.setClass(getApplicationContext(), AppexMainActivity.class);
                                    } else {
                                        intent.setClass(getApplicationContext(), MainActivity.class);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            });
                            smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    // On dismiss the dialog's collected values are kept in
                                    // smsParam. A binding conflict shows the binding message with
                                    // the device serial number, and smsDialog is cleared so no
                                    // stale reference remains.
                                    SmsVerifyDialog dialog = (SmsVerifyDialog) dialogInterface;
                                    smsParam = dialog.collectParam();
                                    if (smsParam.isClosedNormal()) {
                                        smsDialogPending = Boolean.FALSE;
                                    }
                                    if (dialog.bindingConflict) {
                                        String message = ApiClient.bindingMessage;
                                        showErrorDialog(message, PrefsUtil.getSerialNumber(LoginActivity.this));
                                    }
                                    smsDialog = null;
                                }
                            });
                            return;
                        } else {
                            // A success code with none of the expected keys is treated as a failed
                            // login. The raw content is logged.
                            LoginActivity.this.setLoginButtonEnabled("other auth i == 0", true);
                            AppLogger.error(getString(R.string.login_response_error_log) + resultContent);
                            PromptDialogs.showError(LoginActivity.this, R.string.login_failed);
                            return;
                        }
                    } catch (JSONException | ClassCastException ex) {
                        // Reached on parse errors, wrong-typed values such as a non-boolean
                        // needResetPassword, or a top-level value that is not an object.
                        LoginActivity.this.setLoginButtonEnabled("exception auth i == 0", true);
                        AppLogger.error(getString(R.string.login_response_error_log) + resultContent + " " + ex.getMessage());
                        PromptDialogs.showError(LoginActivity.this, R.string.login_failed);
                    }
                } else if (rescode == AuthStatus.UNKNOWNHOST.getValue()) {
                    // For UNKNOWNHOST, CONNECTERROR, JSONERROR and TIMEOUT the message depends on
                    // the step. Steps other than CUSTOMERID, USER and OAUTH2, such as DingAUTH,
                    // show nothing.
                    if (AuthStep.CUSTOMERID.equals(authStep)) {
                        PromptDialogs.showError(LoginActivity.this, R.string.unknown_host);
                    } else if (AuthStep.USER.equals(authStep)) {

                        PromptDialogs.showError(LoginActivity.this, R.string.hamcat_noip_failed);
                    } else if (AuthStep.OAUTH2.equals(authStep)) {
                        String  msg = getApplicationContext().getString(R.string.oauth_idp_unknown_host);
                        PromptDialogs.showErrorText(LoginActivity.this, msg);
                    }

                }else if (rescode == AuthStatus.CONNECTERROR.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(authStep)) {
                        PromptDialogs.showError(LoginActivity.this, R.string.connect_error);
                    } else if (AuthStep.USER.equals(authStep)) {
                        PromptDialogs.showError(LoginActivity.this, R.string.hamcat_timeout_failed);
                    }
                    else if (AuthStep.OAUTH2.equals(authStep)) {
                        String  msg = getApplicationContext().getString(R.string.oauth_idp_connect_failed);
                        PromptDialogs.showErrorText(LoginActivity.this, msg);
                    }

                }else if (rescode == AuthStatus.JSONERROR.getValue()){
                    if (AuthStep.CUSTOMERID.equals(authStep)) {
                        PromptDialogs.showError(LoginActivity.this, R.string.json_error);
                    } else if (AuthStep.USER.equals(authStep)){
                        PromptDialogs.showError(LoginActivity.this, R.string.login_failed);
                    }
                    else if (AuthStep.OAUTH2.equals(authStep)) {
                        String  msg = getApplicationContext().getString(R.string.unknow_error);
                        PromptDialogs.showErrorText(LoginActivity.this, msg);
                    }
                }

                else if (rescode == AuthStatus.SWITCH_TO_LOCAL_UI.getValue()) {
                    // A null method leaves the UI unchanged. Otherwise the forget-password flag is
                    // saved and uiStyle is set to USERNAME_UI before the redraw, so
                    // switchLoginUIStyle takes its username branch.
                    if (method==null) {
                        return;
                    }

                    forgetPasswordEnabled = method.isEnableForgetPassword();
                    PrefsUtil.putString("EnableForgetPassword", forgetPasswordEnabled ? "1" : "0");
                    uiStyle = LoginUIStyle.USERNAME_UI;
                    authConfigs = method.getAuthConfigs();
                    AppLogger.debug("---change login ui authConfigs:" + authConfigs);

                    LoginActivity.switchLoginUi(LoginActivity.this, method);
                }
                else if (rescode == AuthStatus.OPEN_BROWSER.getValue()) {
                    // The button is re-enabled here because the check near the top excludes
                    // OPEN_BROWSER.
                    PromptDialogs.showSuccess(LoginActivity.this, R.string.open_browser_tips);
                    LoginActivity.this.setLoginButtonEnabled("OPEN_BROWSER", true);
                }else if (rescode == AuthStatus.INVALID_CODE_LENGTH.getValue()){
                    String  msg = getApplicationContext().getString(R.string.oauth_invalid_code_length, resultContent);
                    PromptDialogs.showErrorText(LoginActivity.this, msg);
                }else if (rescode == AuthStatus.OAUTH2_FAILED.getValue()) {
                    String  msg = getApplicationContext().getString(R.string.oauth_idp_error);
                    PromptDialogs.showErrorText(LoginActivity.this, msg);
                }else if (rescode == AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()) {
                    PromptDialogs.showError(LoginActivity.this, R.string.now_result_return_browser);
                }else if (rescode == AuthStatus.INVALID_CODE_CHALLENGE.getValue()) {
                    PromptDialogs.showError(LoginActivity.this, R.string.invalid_code_challenge);
                }else if (rescode == AuthStatus.INVALID_STATE_PARAM.getValue()) {
                    PromptDialogs.showError(LoginActivity.this, R.string.invalid_state_param);
                }else if (rescode == AuthStatus.ORCH_CONFIG_CHAGNE.getValue()) {

                    // The stored credentials are cleared and the form goes back to the customer
                    // layout, redrawn with no method, before the user is told about the change.
                    LoginActivity.clearSavedCredentials(LoginActivity.this);
                    uiStyle = LoginUIStyle.CUSTOMER_UI;
                    LoginActivity.switchLoginUi(LoginActivity.this, null);
                    PromptDialogs.showError(LoginActivity.this, R.string.orch_change);
                }
                else if (rescode == AuthStatus.MISSING_PARAM.getValue()){
                    PromptDialogs.showError(LoginActivity.this, R.string.missing_parameter);
                }
                else if (rescode == AuthStatus.TIMEOUT.getValue()) {
                    if (AuthStep.CUSTOMERID.equals(authStep)) {
                        PromptDialogs.showError(LoginActivity.this, R.string.customer_request_time_out);
                    } else if (AuthStep.USER.equals(authStep)) {
                        PromptDialogs.showError(LoginActivity.this, R.string.request_time_out);
                    }else if (AuthStep.OAUTH2.equals(authStep)) {
                        String  msg = getApplicationContext().getString(R.string.oauth_idp_connect_timeout);
                        PromptDialogs.showErrorText(LoginActivity.this, msg);
                    }
                }
                else if (rescode == AuthStatus.CHECK_VERSION_FAILED.getValue()){
                    PromptDialogs.showErrorText(LoginActivity.this, resultContent);
                }
                else {
                    // Logs the failure per step first. UNKNOWNERROR then also shows error_info
                    // formatted with the code and content before the checks below.
                    if (AuthStep.CUSTOMERID.equals(authStep))
                        AppLogger.error(getString(R.string.error_request_customerInfo,rescode, user, customerId));
                    else if (AuthStep.USER.equals(authStep)) {
                        AppLogger.debug(getString(R.string.failed_login_info,rescode, user, customerId));
                        AppLogger.debug(resultContent);
                    }
                    else if (AuthStep.OAUTH2.equals(authStep)) {
                        AppLogger.debug(resultContent);
                    }

                    if (rescode ==  AuthStatus.UNKNOWNERROR.getValue()) {
                        String  errInfo = getResources().getString(R.string.error_info);
                        PromptDialogs.showErrorText(LoginActivity.this, String.format(errInfo, rescode, resultContent));
                    }

                    // CLIENT_VERSION_LOW and HAS_ORCH_UPGRADE get no further handling here. Code
                    // 502 goes to loginPresenter.handleGatewayError.
                    if (rescode != AuthStatus.CLIENT_VERSION_LOW.getValue() && rescode != AuthStatus.HAS_ORCH_UPGRADE.getValue()) {
                        if (rescode == 502) {
                            loginPresenter.handleGatewayError(customerId, url, LoginActivity.this);
                        } else if (resultContent != null && resultContent.length() != 0) {
                            // A 401 whose content mentions "binding" shows the binding dialog. Any
                            // other 401 sets the logout flag and clears the password field. It
                            // then shows failed_login when invalidReasonCode is 1 and
                            // password_check_failed otherwise.
                            if (result.has401()) {
                                if (resultContent.contains("binding")) {
                                    String message = ApiClient.bindingMessage;
                                    showErrorDialog(message, PrefsUtil.getSerialNumber(LoginActivity.this));
                                } else {
                                    int invalidReasonCode = result.getInvalidReasonCode();
                                    PrefsUtil.setLogoutFlag(true);
                                    LoginActivity.this.passwordInput.setText("");

                                    if (invalidReasonCode == 1) {
                                        PromptDialogs.showError(LoginActivity.this, R.string.failed_login);
                                    } else {
                                        PromptDialogs.showError(LoginActivity.this, R.string.password_check_failed);
                                    }
                                }
                            } else if (resultContent.contains("1108")) {
                                PrefsUtil.setLogoutFlag(true);
                                LoginActivity.this.passwordInput.setText("");
                                PromptDialogs.showErrorText(LoginActivity.this, resultContent);
                            } else if (resultContent.contains("1112") || resultContent.contains("1025")) {
                                PrefsUtil.setLogoutFlag(true);
                                LoginActivity.this.passwordInput.setText("");
                                PromptDialogs.showErrorText(LoginActivity.this, resultContent);
                            } else {
                                PromptDialogs.showErrorText(LoginActivity.this, resultContent);
                            }
                        } else {
                            // With empty content the message is error_info formatted with the code
                            // and an empty string.
                            String  errInfo = getResources().getString(R.string.error_info);
                            PromptDialogs.showErrorText(LoginActivity.this, String.format(errInfo, rescode, ""));
                        }
                    }
                }
            }
        });
    }

    /**
     * Blanks the saved username, password, auth URL, token and METHOD_STR. CUSTOMERID and the
     * AUTOLOGIN / AUTOLOGINOUT flags are left as they are.
     */
    public static void clearSavedCredentials(LoginActivity activity) {
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("USERNAME", "");
        paramsMap.put("PASSWORD", "");
        paramsMap.put("AUTHURL", "");
        paramsMap.put("TOKEN", "");
        PrefsUtil.saveAll(paramsMap);
        PrefsUtil.putString("METHOD_STR", "");
    }

    /**
     * Static wrapper that lets the Runnable in onAuthStepResult redraw the form through
     * switchLoginUIStyle.
     */
    public static void switchLoginUi(LoginActivity activity, AuthMethod method) {
        activity.switchLoginUIStyle(method);
    }


}
