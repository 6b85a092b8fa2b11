/*
 * Drives a password-change screen with old, new and confirm fields and a loading submit button,
 * opened with a change type and an optional rule object in its intent. onCreate wires text
 * watchers and clear-icon listeners and hands each of them this activity. validateInputs compares
 * the new and confirm fields, sets confirmPwdSame and repaints the submit button through
 * updateSubmitButton. The server reply arrives through the ResponseCallback methods and is handled
 * on the UI thread. It ends in an error prompt, the success dialog, a gateway handler, or
 * finishing with firstLoginSuccess false in the result intent.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.ClearOldPwdListener;
import app.ui.ClearNewPwdListener;
import app.ui.ClearConfirmPwdListener;
import app.ui.FirstLoginChangePwdClickListener;
import app.core.FirstLoginConfirmWatcher;
import app.ui.FirstLoginDismissListener;
import app.ui.FirstLoginPasswordWatcher;
import app.ui.FirstLoginValidationWatcher;
import app.ui.MessageTextDialog;
import app.controller.callback.ResponseCallback;
import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.util.StringUtils;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;

import app.common.PrefsUtil;

public class FirstLoginCPActivity  extends BaseActivity  implements ResponseCallback {
    public TextView titleView;
    /**
     * Taken from the "ChangePWDType" extra; the value "1" selects the first-login title in
     * onCreate.
     */
    public String changePwdType;
    /**
     * Supplies the confirm-mismatch text, but validateInputs reads it only when hasNewPwdRule is
     * true, which onCreate sets only for a non-null rule.
     */
    public FirstPwdRuleArr pwdRule;
    public EditText oldPwdInput;
    public TextView oldPwdError;
    public ImageView oldPwdClearIcon;
    public EditText newPwdInput;
    public TextView newPwdError;
    public ImageView newPwdClearIcon;
    public EditText confirmPwdInput;
    public TextView confirmPwdError;
    public ImageView confirmPwdClearIcon;
    public LoadingButton submitButton;
    public boolean oldPwdValid;
    public ApiClient authHelper;
    public boolean newPwdValid;
    /**
     * Mirrors the background chosen by updateSubmitButton; the button's click listener is not
     * detached when this is false.
     */
    public boolean submitEnabled = false;
    public boolean hasNewPwdRule = false;
    /**
     * Set by validateInputs: true only when the confirm field is non-empty and equals the new
     * password.
     */
    public boolean confirmPwdSame;

    /**
     * Static entry point for objects that hold this activity, rerunning the confirm check and the
     * button update.
     */
    public static void revalidate(FirstLoginCPActivity activity) {
        activity.validateInputs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_login_change_title);
        Intent intent = getIntent();
        if (intent != null) {
            changePwdType = intent.getStringExtra("ChangePWDType");
            FirstPwdRuleArr rule = (FirstPwdRuleArr) intent.getSerializableExtra("pwdRule");
            this.pwdRule = rule;
            // Computed once here; it guards the pwdRule dereference in validateInputs, so a
            // missing rule falls back to the string resource.
            hasNewPwdRule = rule != null && rule.hasNewPwdRule();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        this.titleView = findViewById(R.id.first_login_change_pwd_title);
        this.titleView.setText("");

        this.oldPwdError = findViewById(R.id.old_pwd_error);// old
        this.newPwdError = findViewById(R.id.new_pwd_error);// new
        this.confirmPwdError = findViewById(R.id.confirm_pwd_error);// confirm

        // Error labels and clear icons start hidden; validateInputs and the setXxxError methods
        // show them as input changes.
        this.oldPwdError.setVisibility(View.GONE);
        this.newPwdError.setVisibility(View.GONE);
        this.confirmPwdError.setVisibility(View.GONE);

        this.oldPwdInput = findViewById(R.id.old_pwd_input);// old
        this.newPwdInput = findViewById(R.id.new_pwd_input);// new
        this.confirmPwdInput = findViewById(R.id.confirm_pwd_input);// confirm

        this.oldPwdClearIcon = findViewById(R.id.old_pwd_clear);
        this.newPwdClearIcon = findViewById(R.id.new_pwd_clear);
        this.confirmPwdClearIcon = findViewById(R.id.confirm_pwd_clear);

        this.oldPwdClearIcon.setVisibility(View.GONE);
        this.newPwdClearIcon.setVisibility(View.GONE);
        this.confirmPwdClearIcon.setVisibility(View.GONE);

        this.submitButton =  findViewById(R.id.pwd_submit);
        // Any value other than "1" leaves the title blank.
        if (this.changePwdType.equals("1")) {
            this.titleView.setText(getResources().getString(R.string.first_login_title));
        } else {
            this.titleView.setText("");
        }
        // All three validity flags are still false here, so this paints the grey background before
        // any listener is attached.
        updateSubmitButton();

        this.oldPwdClearIcon.setOnClickListener(new ClearOldPwdListener(this));
        this.newPwdClearIcon.setOnClickListener(new ClearNewPwdListener(this));
        this.confirmPwdClearIcon.setOnClickListener(new ClearConfirmPwdListener(this));
        // Each field gets its own watcher type, and every watcher and clear listener is
        // constructed with this activity so it can reach the fields and flags above.
        this.oldPwdInput.addTextChangedListener(new FirstLoginValidationWatcher(this));
        this.newPwdInput.addTextChangedListener(new FirstLoginPasswordWatcher(this));
        this.confirmPwdInput.addTextChangedListener(new FirstLoginConfirmWatcher(this));
        this.submitButton.setOnClickListener(new FirstLoginChangePwdClickListener(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // Only the toolbar up arrow is handled, but true is returned for every item.
        if (itemId == android.R.id.home) {
            AppLogger.debug("first login click back");
            // Backing out still reports RESULT_OK, so the caller must read firstLoginSuccess, here
            // false, to tell a cancel from a completed change.
            Intent data = new Intent();
            data.putExtra("firstLoginSuccess", false);
            setResult(RESULT_OK, data);
            finish();
        }
        return true;
    }

    /**
     * Resets the loading state of the submit button.
     */
    @Override
    public void onCheckFailed() {
        submitButton.stopLoading();
    }

    /**
     * Shows the result of the password change.
     *
     * @param result the response of the change request
     */
    @Override
    public void onResponse(final ResponseResult result) {
        // All view work and dialogs below go through runOnUiThread, so this callback can be
        // invoked from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                AppLogger.debug("flc showChangePWDResult resultDto:" + result);

                int code = result.getCode();
                String content = result.getContent();
                int c = code;

                // For 502 the button keeps loading while handleGatewayError takes over; every
                // other code stops loading first.
                if (c != 502) {
                    submitButton.stopLoading();
                }

                if (c==200){
                    // Success: show the confirmation dialog
                    showSuccessDialog(FirstLoginCPActivity.this);
                    return;
                }else if(code == AuthStatus.TIMEOUT.getValue().intValue()) {
                    PromptDialogs.showError(FirstLoginCPActivity.this,
                            R.string.network_failure_message);
                    return;
                }else if(code == AuthStatus.UNKNOWNHOST.getValue().intValue()){
                    PromptDialogs.showError(FirstLoginCPActivity.this,
                            R.string.network_host_failure_message);
                    return;
                }

                if (c == 502) {
                    // Customer id and auth URL come from stored auth info and stay empty strings
                    // when a key is absent.
                    HashMap authList = (HashMap) PrefsUtil.getAuthInfo();
                    String customerId = "";
                    String url = "";
                    if (authList.containsKey("CUSTOMERID")) {
                        customerId = (String) authList.get("CUSTOMERID");
                    }
                    if (authList.containsKey("AUTHURL")) {
                        url = (String) authList.get("AUTHURL");
                    }
                    authHelper.handleGatewayError(customerId, url, FirstLoginCPActivity.this);
                } else if (!TextUtils.isEmpty(content)) {
                    // A non-empty body carrying a 401 is split by reason code: reason 1 is treated
                    // as a completed change and shows the success dialog, while any other reason
                    // closes the screen with firstLoginSuccess false.
                    if (result.has401()) {
                        int err = result.getInvalidReasonCode();
                        if (err == 1) {
                            FirstLoginCPActivity.showSuccessDialog(FirstLoginCPActivity.this);
                        } else {
                            Intent data = new Intent();
                            data.putExtra("firstLoginSuccess", false);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    } else {
                        // Otherwise the server text itself becomes the error message.
                        PromptDialogs.showErrorText(FirstLoginCPActivity.this, content);
                    }
                } else {
                    // With no body, the code is formatted into the generic message; for example a
                    // 500 reply with empty content fills the first argument with 500 and the
                    // second with an empty string.
                    String errorMsg = getResources().getString(R.string.error_code_msg);
                    PromptDialogs.showErrorText(FirstLoginCPActivity.this,
                            String.format(errorMsg, new Object[]{Integer.valueOf(c), ""}));
                }
            }
        });
    }

    /**
     * To display the error string
     *
     * @param hasError Whether the error is shown or hidden
     * @param errorMessage The errorMessage will be shown
     */
    public final void setOldPwdError(boolean hasError, String errorMessage) {
        // When hasError is false the message argument is ignored; the field only gets its normal
        // frame back and the label is hidden.
        if (hasError) {
            this.oldPwdInput.setBackgroundResource(R.drawable.edit_view_error_frame);
            this.oldPwdError.setText(errorMessage);
            this.oldPwdError.setVisibility(View.VISIBLE);
        } else {
            this.oldPwdInput.setBackgroundResource(R.drawable.edit_view_frame);
            this.oldPwdError.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as setOldPwdError for the confirm field: error frame plus visible text, or
     * normal frame with the label hidden.
     */
    public final void setConfirmPwdError(boolean hasError, String errorMessage) {
        if (hasError) {
            this.confirmPwdInput.setBackgroundResource(R.drawable.edit_view_error_frame);
            this.confirmPwdError.setText(errorMessage);
            this.confirmPwdError.setVisibility(View.VISIBLE);
        } else {
            this.confirmPwdInput.setBackgroundResource(R.drawable.edit_view_frame);
            this.confirmPwdError.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern for the new-password field.
     */
    public final void setNewPwdError(boolean hasError, String errorMessage) {
        if (hasError) {
            this.newPwdInput.setBackgroundResource(R.drawable.edit_view_error_frame);
            this.newPwdError.setText(errorMessage);
            this.newPwdError.setVisibility(View.VISIBLE);
        } else {
            this.newPwdInput.setBackgroundResource(R.drawable.edit_view_frame);
            this.newPwdError.setVisibility(View.GONE);
        }
    }

    public final void updateSubmitButton() {
        // All three flags must hold; any false one gives the grey drawable and submitEnabled
        // false.
        if (oldPwdValid && newPwdValid && confirmPwdSame) {
            this.submitButton.setBackground(getDrawable(R.drawable.submit_button_drawable));
            submitEnabled = true;
        } else {
            this.submitButton.setBackground(getDrawable(R.drawable.submit_button_drawable_grey));
            submitEnabled = false;
        }
    }

    /**
     * Recomputes only the confirm state, meaning clear-icon visibility, the mismatch error and
     * confirmPwdSame, then repaints the button.
     */
    public final void validateInputs() {
        String password = StringUtils.getTrimmedText(newPwdInput);
        String confirmPwd = StringUtils.getTrimmedText(confirmPwdInput);

        // The clear icon follows whether the text from getTrimmedText is empty.
        boolean confirmEmpty = TextUtils.isEmpty(confirmPwd);
        if (!confirmEmpty) {
            confirmPwdClearIcon.setVisibility(View.VISIBLE);
        } else {
            confirmPwdClearIcon.setVisibility(View.GONE);
        }

        if (!confirmEmpty) {
            // Example: new "abc" and confirm "ab" differ, so confirmPwdSame becomes false, the
            // mismatch text is shown and the button turns grey; once confirm reads "abc" the error
            // clears.
            if (!password.equals(confirmPwd)) {
                confirmPwdSame = false;
                if (hasNewPwdRule) {
                    setConfirmPwdError(true, pwdRule.getConfirmPwdSame());
                } else {
                    setConfirmPwdError(true, this.getResources().getString(R.string.CP_C_PNS));
                }
            } else {
                confirmPwdSame = true;
                setConfirmPwdError(false, "");
            }
        } else {
            // An empty confirm field shows no error but still counts as not matching, which keeps
            // the button grey.
            setConfirmPwdError(false, "");
            confirmPwdSame = false;
        }
        updateSubmitButton();
    }

    /**
     * Shows the success dialog of the password change.
     * @param activity The activity that shows the dialog.
     */
    public static void showSuccessDialog(final FirstLoginCPActivity activity) {
        // The dialog is centred and sized to 85 percent of the screen width, e.g. 1080 px gives
        // 0.85 × 1080 = 918 px.
        int width;
        Dialog dialog = new MessageTextDialog(activity, R.string.change_pwd_ok_dlg);
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            width = activity.getResources().getDisplayMetrics().widthPixels;
            double f = 0.85 * ((double) width);
            width = (int) f;
            attributes.width = width;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(attributes);
        }
        // No dialog is shown once the activity is finishing, and a BadTokenException from a stale
        // window is logged rather than thrown.
        boolean isFinishing = activity.isFinishing();

        if (!isFinishing) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                String err = activity.getString(R.string.app_win_exception, new Object[]{e.getMessage()});
                AppLogger.error(err);
            }
        }
        // The dismiss listener is attached even when show was skipped or failed.
        dialog.setOnDismissListener(new FirstLoginDismissListener(activity));
    }
}
