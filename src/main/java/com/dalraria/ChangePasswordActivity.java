/*
 * Lets a signed-in user change their password. Three input fields are watched, and the submit
 * button's background changes once all of them hold trimmed text. A click validates the input,
 * reads the token, auth URL and customer id from the saved auth info, rewrites the URL's last path
 * segment to "resetpassword" and sends the request through an ApiClient with this activity as
 * callback. The button is disabled while the request is out and is re-enabled by onResponse or
 * onCheckFailed, except on code 502, which is passed on to the same ApiClient. onResponse then
 * shows a result dialog or an error prompt, or returns to the main screen with a flag naming the
 * reason.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.controller.callback.ResponseCallback;
import app.ui.ChangePasswordDismissListener;
import app.ui.FeatureFlags;
import app.ui.MessageDialog;
import app.util.StringUtils;
import app.common.PrefsUtil;

import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;

import java.util.HashMap;

public class ChangePasswordActivity extends BaseActivity implements ResponseCallback {

    public EditText oldPasswordInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public Button submitButton;
    /**
     * Created anew on each submit and kept here because onResponse's 502 branch reuses the
     * instance that sent the request.
     */
    public ApiClient passwordService;

    /**
     * Changes only the background drawable, not the enabled state, so the click handler still
     * validates on its own. Fields are trimmed before the emptiness check, so a field holding only
     * spaces counts as empty.
     */
    public static void updateSubmitButton(ChangePasswordActivity activity) {
        if (TextUtils.isEmpty(StringUtils.getTrimmedText(activity.oldPasswordInput))
                || TextUtils.isEmpty(StringUtils.getTrimmedText(activity.newPasswordInput))
                || TextUtils.isEmpty(StringUtils.getTrimmedText(activity.confirmPasswordInput))
        ) {
            activity.submitButton.setBackground(activity.getDrawable(R.drawable.change_pwd_disable));
        } else {
            activity.submitButton.setBackground(activity.getDrawable(R.drawable.change_pwd_at));
        }
    }

    /**
     * hasErr picks the failure or success message. The window is sized from the screen width: on a
     * 1080 px wide screen, 1080 * 0.85 gives 918 px wide and 918 * 3 / 5 gives 550 px high, with
     * both results truncated to int.
     */
    public static void showResultDialog(final ChangePasswordActivity activity, boolean hasErr) {

        Dialog errDlg = new MessageDialog(activity, hasErr ? R.string.change_pwd_err_dlg : R.string.change_pwd_ok_dlg);
        Window errDlgWindow = errDlg.getWindow();
        if (errDlgWindow != null) {
            WindowManager.LayoutParams lp = errDlgWindow.getAttributes();
            lp.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            lp.height = lp.width * 3 / 5;
            errDlgWindow.setGravity(Gravity.CENTER);
            errDlgWindow.setAttributes(lp);
        }
        try {
            errDlg.show();
        } catch (WindowManager.BadTokenException e) {
            AppLogger.error(activity.getString(R.string.authErrShowDlgFailed) + e.getMessage());
        }

        // The dismiss listener is attached after show() and receives this activity.
        errDlg.setOnDismissListener(new ChangePasswordDismissListener(activity));
    }

    @Override
    public void onResponse(final ResponseResult resultDto) {
        // The callback's thread is not fixed here, so every view update is posted through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppLogger.debug(StringUtils.newStringBuilder("cpa showChangePWDResult resultDto:").append(resultDto).toString());
                final int code = resultDto.getCode();
                final String errMessage = resultDto.getContent();

                // On 502 the button stays disabled, because that branch passes the request on to
                // handleGatewayError with this activity as callback.
                if (code != 502) {
                    submitButton.setEnabled(true);
                }

                if (code == 200) {
                    //密码修改成功
                    //清空输入框中的内容
                    oldPasswordInput.setText("");
                    newPasswordInput.setText("");
                    confirmPasswordInput.setText("");

                    //显示修改密码成功
                    showResultDialog(ChangePasswordActivity.this, false);
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    // Timeout and unknown-host codes are tested before the 502 and message
                    // branches, so they win even when the result carries content.
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.authErrRequestTimeout);
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.authErrNetworkTransportChange);
                }else if(code == 502){
                    // A missing key leaves the value "" and handleGatewayError is still called.
                    // This authUrl is the saved one, without the "resetpassword" rewrite done on
                    // submit.
                    HashMap<String, String> savedToken = (HashMap<String, String>) PrefsUtil.getAuthInfo();
                    String customerId = "";
                    String authUrl = "";
                    if(savedToken.containsKey("CUSTOMERID")){
                        customerId = savedToken.get("CUSTOMERID");
                    }
                    if(savedToken.containsKey("AUTHURL")){
                        authUrl = savedToken.get("AUTHURL");
                    }
                    passwordService.handleGatewayError(customerId,authUrl,ChangePasswordActivity.this);
                }  else if (!TextUtils.isEmpty(errMessage)) {
                    // This branch is reached only when the content is non-empty, so a 401 with
                    // empty content falls through to the generic HTTP error. Reason 1 shows the
                    // failure dialog. Reasons 3 and 5 and any other reason each open the main
                    // screen (chosen by FeatureFlags.enabled) with a different "1" extra, and then
                    // finish this screen.
                    if (resultDto.has401()) {
                        int invalidReason = resultDto.getInvalidReasonCode();
                        if (invalidReason == 1) {
                            showResultDialog(ChangePasswordActivity.this, true);
                        } else if (invalidReason == 3) {//踢线
                            Intent intent_main = new Intent();
                            if (!FeatureFlags.enabled) {
                                intent_main.setClass(getApplicationContext(), MainActivity.class);
                            } else {
                                intent_main.setClass(getApplicationContext(), AppexMainActivity.class);
                            }
                            intent_main.putExtra("ShowForceOfflineDlg", "1");
                            startActivity(intent_main);
                            finish();
                        } else if (invalidReason == 5) {
                            Intent intent_main = new Intent();
                            if (!FeatureFlags.enabled) {
                                intent_main.setClass(getApplicationContext(), MainActivity.class);
                            } else {
                                intent_main.setClass(getApplicationContext(), AppexMainActivity.class);
                            }
                            intent_main.putExtra("ShowLdapChangeDlg", "1");
                            startActivity(intent_main);
                            finish();
                        } else {
                            Intent intent = new Intent();
                            if (!FeatureFlags.enabled) {
                                intent.setClass(getApplicationContext(), MainActivity.class);
                            } else {
                                intent.setClass(getApplicationContext(), AppexMainActivity.class);
                            }
                            intent.putExtra("InvalidToken", "1");
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        // A non-401 result with content shows the server text unchanged.
                        PromptDialogs.showErrorText(ChangePasswordActivity.this, errMessage);
                    }
                } else {
                    // result http code is not 200 and errMessage is empty.
                    String errContext = getResources().getString(R.string.authErrHttpErr);
                    // The template gets the code and an empty second argument; for example, code
                    // 500 fills the template with 500 and "".
                    errContext = String.format(errContext, code, "");
                    PromptDialogs.showErrorText(ChangePasswordActivity.this, errContext);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_change_password);

        Toolbar headerBar = findViewById(R.id.l_header_bar_toolbar);
        this.setSupportActionBar(headerBar);
        ActionBar menuBar = this.getSupportActionBar();
        if (null != menuBar) {
            menuBar.setDisplayHomeAsUpEnabled(true);
            menuBar.setDisplayShowTitleEnabled(false);
        }

        this.oldPasswordInput = findViewById(R.id.change_pwd_old_pwd);
        this.newPasswordInput = findViewById(R.id.change_pwd_new_pwd);
        this.confirmPasswordInput = findViewById(R.id.change_pwd_confirm_pwd);

        // onTextChanged strips newlines, so a pasted "ab\ncd" becomes "abcd". The setText call
        // fires this watcher again, but that pass finds no "\n", which keeps it from looping.
        // afterTextChanged refreshes the button background after every edit.
        this.oldPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field's current text rather than s, then rewrites it only when a
                // newline is present.
                String value = ChangePasswordActivity.this.oldPasswordInput.getText().toString();
                String newvalue = value.replace("\n", "");
                if (value.contains("\n")) {
                    ChangePasswordActivity.this.oldPasswordInput.setText(newvalue);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton(ChangePasswordActivity.this);
            }
        });

        // Same newline stripping and button refresh as the old-password field.
        this.newPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = ChangePasswordActivity.this.newPasswordInput.getText().toString();
                String newvalue = value.replace("\n", "");
                if (value.contains("\n")) {
                    ChangePasswordActivity.this.newPasswordInput.setText(newvalue);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton(ChangePasswordActivity.this);
            }
        });

        // Same newline stripping and button refresh for the confirmation field.
        this.confirmPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String value = ChangePasswordActivity.this.confirmPasswordInput.getText().toString();
                String newvalue = value.replace("\n", "");
                if (value.contains("\n")) {
                    ChangePasswordActivity.this.confirmPasswordInput.setText(newvalue);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton(ChangePasswordActivity.this);
            }
        });

        this.submitButton = findViewById(R.id.l_change_pwd_btn);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard before validation, so it is closed whether or not a
                // prompt follows.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String oldPassword = StringUtils.getTrimmedText(oldPasswordInput);
                String newPassword = StringUtils.getTrimmedText(newPasswordInput);
                String newPasswordConfirm = StringUtils.getTrimmedText(confirmPasswordInput);
                // The checks run in order and stop at the first failure. If the old password is
                // empty and the new ones differ, only the old-password prompt is shown.
                if (oldPassword.isEmpty()) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.please_input_old_password);
                    return;
                }
                if (newPassword.isEmpty()) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.please_input_new_password);
                    return;
                }
                if (newPasswordConfirm.isEmpty()) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.please_input_confirm_password);
                    return;
                }
                // The 64-character limit applies after trimming. The confirmation has no separate
                // length check because it must equal the new password.
                if (oldPassword.length() > 64) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.please_check_old_pwd);
                    return;
                }
                if (newPassword.length() > 64) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.please_check_newPwd);
                    return;
                }

                // compareTo is 0 only for identical strings, so the match is exact and
                // case-sensitive.
                if (newPassword.compareTo(newPasswordConfirm) != 0) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.newpwdconfirm);
                    return;
                }

                String tokenCode = "";
                String authUrl = "";
                String customerId = "";

                // Reads the keys TOKEN, AUTHURL and CUSTOMERID; any key that is absent leaves its
                // value "".
                HashMap<String, String> savedToken = (HashMap<String, String>) PrefsUtil.getAuthInfo();

                if (savedToken.containsKey("TOKEN")) {
                    tokenCode = savedToken.get("TOKEN");
                }

                if (savedToken.containsKey("AUTHURL")) {
                    authUrl = savedToken.get("AUTHURL");
                }

                if (savedToken.containsKey("CUSTOMERID")) {
                    customerId = savedToken.get("CUSTOMERID");
                }

                // If any of the three values is "", the request is not sent and the button stays
                // enabled.
                if ("".equals(tokenCode) || "".equals(authUrl) || "".equals(customerId)) {
                    PromptDialogs.showError(ChangePasswordActivity.this, R.string.auth_error_token_empty);
                    return;
                }

                // Replaces everything after the last slash, so "a/b/login" becomes
                // "a/b/resetpassword". A URL with no slash is used unchanged.
                int index = authUrl.lastIndexOf("/");
                if (index != -1) {
                    authUrl = authUrl.substring(0, index) + "/resetpassword";
                }

                passwordService = new ApiClient(getApplicationContext());

                // Disabled before the call to block double submits until a callback re-enables it.
                submitButton.setEnabled(false);
                passwordService.changePassword(authUrl, oldPassword, newPassword,
                        tokenCode, customerId, ChangePasswordActivity.this);
            }
        });
    }

    /**
     * Home closes the screen; every item reports as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Re-enables submit so the user can retry when the check fails.
     */
    @Override
    public void onCheckFailed() {
        submitButton.setEnabled(true);
    }
}
