/*
 * Runs a password-reset screen that collects a new password, its confirmation, and a verification
 * code sent either by phone or by mailbox, with the targets and rule text taken from the launching
 * intent. Listeners and text watchers from app.ui are built around this activity and use its
 * public fields, its methods and the static wrappers. checkPasswordMatch and updateSubmitButton
 * combine passwordValid, confirmValid and the current mode's code field into submitEnabled and the
 * submit button's background. Messages posted to messageHandler are handled by ResponseCallback.
 * It stops the button's loading state, starts a 60-second resend countdown after a successful
 * send, and shows success or error prompts. For some server messages it finishes with a result
 * instead.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.BadTokenException;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.util.StringUtils;
import app.ui.ClearConfirmClickListener;
import app.ui.ClearPasswordClickListener;
import app.ui.ConfirmPasswordTextWatcher;
import app.ui.MailboxCodeTextWatcher;
import app.ui.MessageTextDialog;
import app.ui.PhoneCodeTextWatcher;
import app.ui.VerifyModeSwitchClickListener;
import app.ui.ResetPasswordDismissListener;
import app.ui.MailboxResendClickListener;
import app.ui.ResetPasswordResendClickListener;
import app.ui.ResetPasswordSubmitClickListener;
import app.ui.ResetPasswordTextWatcher;
import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.ResetPassPromptType;
import com.dalraria.view.LoadingButton;

public class ResetPasswordActivity extends BaseActivity {

    /**
     * Starts as "", but getStringExtra replaces it with null when the extra is absent. The 502
     * branch tests it with TextUtils.isEmpty, which treats null and "" alike.
     */
    public String url = "";

    public String customerId;

    public String username;

    /**
     * Assigned only in updateSubmitButton. It is true exactly when the submit button shows its
     * enabled background.
     */
    public boolean submitEnabled = false;

    /**
     * One of the three conditions updateSubmitButton requires, together with confirmValid and a
     * non-empty code for the current mode.
     */
    public boolean passwordValid;

    /**
     * Set by checkPasswordMatch: true only when the confirmation is non-empty and equals the new
     * password.
     */
    public boolean confirmValid;

    public FirstPwdRuleArr pwdRule;

    /**
     * True only when a pwdRule extra arrived and reports a new rule. It decides whether the
     * mode-switch hint may show and where the mismatch message comes from.
     */
    public boolean hasNewPwdRule = false;

    public EditText newPasswordInput;

    public EditText confirmPasswordInput;

    public LoadingButton submitButton;

    public TextView phoneSendButton;

    public TextView mailboxSendButton;

    public TextView passwordError;

    public TextView confirmError;

    public TextView titleText;

    public TextView accountHintText;

    public ImageView iconImage;

    public TextView accountText;

    public ImageView clearNewPasswordIcon;

    public ImageView clearConfirmPasswordIcon;

    public String phone;

    public String mailbox;

    public String phoneMiddleToken;

    public String mailboxMiddleToken;

    public EditText phoneCodeInput;

    public EditText mailboxCodeInput;

    public PhoneCountDownTimer phoneTimer;

    public MailboxCountDownTimer mailboxTimer;

    /**
     * The Handler(Callback) constructor binds to the looper of the creating thread, so messages
     * are handled on the thread that built the activity.
     */
    public final android.os.Handler messageHandler = new android.os.Handler(new ResponseCallback());

    /**
     * Per-channel failure counters: reset to 0 after a successful send on that channel, and raised
     * by one for each failed RESET_PASSWORD response on that channel.
     */
    public int phoneFailCount = 0;

    public int mailboxFailCount = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Intent intent = getIntent();
        // Every field below keeps its initializer value when there is no intent.
        if (intent != null) {
            url = intent.getStringExtra("url");
            customerId = intent.getStringExtra("customerId");
            username = intent.getStringExtra("username");
            intent.getIntExtra("resetPwdMethod", -1);

            phoneMiddleToken = intent.getStringExtra("phoneMiddleToken");
            mailboxMiddleToken = intent.getStringExtra("mailboxMiddleToken");
            phone = intent.getStringExtra("phone");
            mailbox = intent.getStringExtra("mailbox");

            // Null when the extra is missing, which leaves hasNewPwdRule false.
            pwdRule = (FirstPwdRuleArr) intent.getSerializableExtra("pwdRule");
            if (pwdRule != null) {
                hasNewPwdRule = pwdRule.hasNewPwdRule();
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        newPasswordInput = findViewById(R.id.new_password_input);
        confirmPasswordInput = findViewById(R.id.confirm_password_input);
        submitButton = findViewById(R.id.submit_button);
        phoneCodeInput = findViewById(R.id.phone_code_input);
        mailboxCodeInput = findViewById(R.id.mailbox_code_input);
        phoneSendButton = findViewById(R.id.phone_send_button);
        mailboxSendButton = findViewById(R.id.mailbox_send_button);
        passwordError = findViewById(R.id.password_error);
        confirmError = findViewById(R.id.confirm_error);
        clearNewPasswordIcon = findViewById(R.id.clear_new_password);
        clearConfirmPasswordIcon = findViewById(R.id.clear_confirm_password);
        // Both clear icons start hidden; checkPasswordMatch shows the confirm icon once the
        // confirmation has text.
        clearNewPasswordIcon.setVisibility(View.GONE);
        clearConfirmPasswordIcon.setVisibility(View.GONE);
        titleText = findViewById(R.id.title_text);
        accountHintText = findViewById(R.id.account_hint_text);
        iconImage = findViewById(R.id.icon_image);
        accountText = findViewById(R.id.verify_target_text);

        clearNewPasswordIcon.setOnClickListener(new ClearPasswordClickListener(this));
        clearConfirmPasswordIcon.setOnClickListener(new ClearConfirmClickListener(this));
        accountHintText.setOnClickListener(new VerifyModeSwitchClickListener(this));
        newPasswordInput.addTextChangedListener(new ResetPasswordTextWatcher(this));
        confirmPasswordInput.addTextChangedListener(new ConfirmPasswordTextWatcher(this));
        phoneCodeInput.addTextChangedListener(new PhoneCodeTextWatcher(this));
        mailboxCodeInput.addTextChangedListener(new MailboxCodeTextWatcher(this));
        submitButton.setOnClickListener(new ResetPasswordSubmitClickListener(this));
        phoneSendButton.setOnClickListener(new ResetPasswordResendClickListener(this));
        mailboxSendButton.setOnClickListener(new MailboxResendClickListener(this));

        // Without a new password rule the mode-switch hint stays hidden, whatever switchVerifyMode
        // does later, because it never makes the hint visible again.
        if (!hasNewPwdRule) {
            accountHintText.setVisibility(View.GONE);
        }

        // Picks the starting mode. Phone and mailbox both set gives phone mode with the switch
        // hint left as it is. Phone only gives phone mode with the hint hidden. Mailbox only gives
        // mailbox mode with the hint hidden. With neither, no mode is set and the hint keeps its
        // layout text. Only the chosen channel's send button is reset here.
        if (!TextUtils.isEmpty(this.phone) && !TextUtils.isEmpty(this.mailbox)) {
            this.resetSendButton(true, true);
            this.switchVerifyMode(true, false);
        } else if (!TextUtils.isEmpty(this.phone)) {
            this.resetSendButton(true, true);
            this.switchVerifyMode(true, true);
        } else if (!TextUtils.isEmpty(this.mailbox)) {
            this.resetSendButton(true, false);
            this.switchVerifyMode(false, true);
        }

        // Both validity flags start false, so this first call always paints the disabled
        // background.
        updateSubmitButton();
    }

    /**
     * The home arrow closes the screen. True is returned for every item, so no selection reaches
     * other handlers.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels any running countdowns so their ticks do not update views after the activity is
        // destroyed.
        if (phoneTimer != null) {
            phoneTimer.cancel();
        }
        if (mailboxTimer != null) {
            mailboxTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * With enable true, cancels and clears that channel's timer, then restores the clickable
     * accent-coloured resend label. With enable false, it only disables the button and greys it,
     * leaving any timer and text as they are.
     */
    public final void resetSendButton(boolean enable, boolean isPhone) {
        if (enable) {
            if (isPhone) {
                CountDownTimer timer = this.phoneTimer;
                if (timer != null) {
                    timer.cancel();
                    this.phoneTimer = null;
                }

                phoneSendButton.setClickable(true);
                phoneSendButton.setTextColor(this.getResources().getColor(R.color.main_color1));
                phoneSendButton.setText(R.string.mobile_resend);
            } else {
                CountDownTimer timer = this.mailboxTimer;
                if (timer != null) {
                    timer.cancel();
                    this.mailboxTimer = null;
                }

                mailboxSendButton.setClickable(true);
                mailboxSendButton.setTextColor(this.getResources().getColor(R.color.main_color1));
                mailboxSendButton.setText(R.string.mobile_resend);
            }
        } else if (isPhone) {
            phoneSendButton.setClickable(false);
            phoneSendButton.setTextColor(this.getResources().getColor(R.color.text_disabled));
        } else {
            mailboxSendButton.setClickable(false);
            mailboxSendButton.setTextColor(this.getResources().getColor(R.color.text_disabled));
        }
    }

    /**
     * The mode is read back from the hint label. switchVerifyMode writes re_send_code_by_sms only
     * in mailbox mode, so that text means mailbox and any other text counts as phone mode.
     */
    public final boolean isPhoneMode() {
        String checked = accountHintText.getText().toString().trim();
        String phoneSign = this.getResources().getString(R.string.re_send_code_by_sms);
        return !checked.equals(phoneSign);
    }

    /**
     * Swaps the input's underline drawable and shows or hides the error label. The message
     * argument is ignored when hiding.
     */
    public final void showConfirmError(boolean isShowErrorMessage, String toastMessage) {
        if (isShowErrorMessage) {
            confirmPasswordInput.setBackgroundResource(R.drawable.shape_under_line_input_error);
            confirmError.setText(toastMessage);
            confirmError.setVisibility(View.VISIBLE);
        } else {
            confirmPasswordInput.setBackgroundResource(R.drawable.shape_under_line_input_normal);
            confirmError.setVisibility(View.GONE);
        }
    }

    public final void showPasswordError(boolean isShowErrorMessage, String toastMessage) {
        if (isShowErrorMessage) {
            newPasswordInput.setBackgroundResource(R.drawable.shape_under_line_input_error);
            passwordError.setText(toastMessage);
            passwordError.setVisibility(View.VISIBLE);
        } else {
            newPasswordInput.setBackgroundResource(R.drawable.shape_under_line_input_normal);
            passwordError.setVisibility(View.GONE);
        }
    }

    /**
     * byPhone picks the title, hint, icon, target text and which code layout is visible.
     * singleMethod true hides the hint, but false never makes a hidden hint visible again.
     */
    public final void switchVerifyMode(boolean byPhone, boolean singleMethod) {
        if (byPhone) {
            titleText.setText(this.getResources().getString(R.string.re_input_phone_code));
            accountHintText.setText(this.getResources().getString(R.string.re_input_phone_code_by_sms));
            iconImage.setImageResource(R.drawable.img_phone_frame);
            accountText.setText(this.phone);
            this.findViewById(R.id.phone_code_lay).setVisibility(View.VISIBLE);
            this.findViewById(R.id.mailbox_code_lay).setVisibility(View.GONE);
        } else {
            titleText.setText(this.getResources().getString(R.string.re_input_mailbox_code));
            accountHintText.setText(this.getResources().getString(R.string.re_send_code_by_sms));
            iconImage.setImageResource(R.drawable.img_email_frame);
            accountText.setText(this.mailbox);
            this.findViewById(R.id.phone_code_lay).setVisibility(View.GONE);
            this.findViewById(R.id.mailbox_code_lay).setVisibility(View.VISIBLE);
        }

        if (singleMethod) {
            accountHintText.setVisibility(View.GONE);
        }

    }

    /**
     * Only the code field of the current mode counts. For example, in mailbox mode a filled phone
     * code with an empty mailbox code still leaves submitEnabled false.
     */
    public final void updateSubmitButton() {
        boolean verificationValid;
        if (isPhoneMode()) {
            verificationValid = !TextUtils.isEmpty(phoneCodeInput.getText().toString().trim());
        } else {
            verificationValid = !TextUtils.isEmpty(mailboxCodeInput.getText().toString().trim());
        }

        if (!passwordValid || !confirmValid || !verificationValid) {
            submitButton.setBackground(this.getDrawable(R.drawable.shape_image_button_normal));
            submitEnabled = false;
        } else {
            submitButton.setBackground(this.getDrawable(R.drawable.shape_image_button_enabled));
            submitEnabled = true;
        }
    }

    /**
     * Compares the trimmed texts of both inputs. An empty confirmation clears the error but keeps
     * confirmValid false, so submitting stays off until it is typed. For example, new "abc1" with
     * confirmation "abc" sets confirmValid false and shows the mismatch error.
     */
    public final void checkPasswordMatch() {
        String firstPassword = StringUtils.getTrimmedText(newPasswordInput);
        String secondPassword = StringUtils.getTrimmedText(confirmPasswordInput);
        if (!TextUtils.isEmpty(secondPassword)) {
            clearConfirmPasswordIcon.setVisibility(View.VISIBLE);
        } else {
            clearConfirmPasswordIcon.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(secondPassword)) {
            if (!firstPassword.equals(secondPassword)) {
                confirmValid = false;
                if (hasNewPwdRule) {
                    // pwdRule is non-null here, because hasNewPwdRule can only be true after
                    // pwdRule was read.
                    showConfirmError(true, pwdRule.getConfirmPwdSame());
                } else {
                    showConfirmError(true, this.getResources().getString(R.string.re_first_password_mismatched));
                }
            } else {
                confirmValid = true;
                showConfirmError(false, "");
            }
        } else {
            showConfirmError(false, "");
            confirmValid = false;
        }

        updateSubmitButton();
    }

    /**
     * This and the static helpers below forward to the instance methods. Outside code holding the
     * activity can call them.
     */
    public static void refreshPasswordState(ResetPasswordActivity activity) {
        activity.checkPasswordMatch();
    }

    public static void setSendButtonState(ResetPasswordActivity activity, boolean enable, boolean isPhone) {
        activity.resetSendButton(enable, isPhone);
    }

    /**
     * Any prompt type other than RESET_SUCCESS shows the limit message.
     */
    public static void showResetPrompt(ResetPasswordActivity activity, ResetPassPromptType resetPassPromptType) {
        Dialog dialog = null;
        if (resetPassPromptType == ResetPassPromptType.RESET_SUCCESS) {
            dialog = new MessageTextDialog(activity, R.string.reset_pwd_success);
        } else {
            dialog = new MessageTextDialog(activity, R.string.sms_limit_reached);
        }

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics manager = activity.getResources().getDisplayMetrics();
            // The dialog width is 85% of the screen width, truncated: for example, 1080 px gives
            // 918 px.
            lp.width = (int) (manager.widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        // The dialog is not shown while the activity is finishing, and a BadTokenException from
        // show is logged, not thrown.
        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (BadTokenException e) {
                AppLogger.error(activity.getString(R.string.notify_prompt_open_error, e.getMessage()));
            }
        }
        // The dismiss listener is attached even when the dialog was not shown.
        dialog.setOnDismissListener(new ResetPasswordDismissListener(activity));
    }

    public static boolean isPhoneModeOf(ResetPasswordActivity activity) {
        return activity.isPhoneMode();
    }

    public static void updateSubmitButtonOf(ResetPasswordActivity activity) {
        activity.updateSubmitButton();
    }

    /**
     * Counts down the phone resend delay on the send button's label. onFinish goes through
     * resetSendButton(true, true), which also cancels and clears phoneTimer.
     */
    public class PhoneCountDownTimer extends CountDownTimer {
        public PhoneCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 定时完成
         */
        public void onFinish() {
            ResetPasswordActivity.setSendButtonState(ResetPasswordActivity.this, true, true);
        }

        /**
         * 定时过程
         */
        public void onTick(long millisUntilFinished) {
            // Integer division truncates: 59999 ms left gives 59. The > 0.1 test skips a final 0,
            // so the last number stays shown until onFinish restores the label.
            long seconds = millisUntilFinished / 1000L;
            if (seconds > 0.1D) {
                String regetString = getString(R.string.re_reget_format, new Object[]{Long.valueOf(seconds)});
                phoneSendButton.setText(regetString);
            }

        }
    }

    /**
     * Same as PhoneCountDownTimer, but for the mailbox send button and mailboxTimer.
     */
    public class MailboxCountDownTimer extends CountDownTimer {
        public MailboxCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * 定时完成
         */
        @Override
        public void onFinish() {
            setSendButtonState(ResetPasswordActivity.this, true, false);
        }

        /**
         * 定时过程
         */
        public void onTick(long millisUntilFinished) {
            long seconds = millisUntilFinished / 1000L;
            if (seconds > 0.1D) {
                String regetString = getString(R.string.re_reget_format, new Object[]{Long.valueOf(seconds)});
                mailboxSendButton.setText(regetString);
            }
        }
    }

    public class ResponseCallback implements Handler.Callback {
        public ResponseCallback() {
        }

        public boolean handleMessage(Message msg) {
            // Loading is stopped for every message before any check, including messages with other
            // what values. Those are otherwise ignored but still reported as handled.
            submitButton.stopLoading();
            if (msg.what == 12288) {
                Bundle data = msg.getData();
                int code = data.getInt("code");
                String content = data.getString("content");
                // Defaults to "" so the action.equals calls in the failure branch work when no
                // type key is present.
                String action = "";
                if (data.containsKey("type")) {
                    action = data.getString("type");
                }

                if (code == 200) {
                    if ("SEND_SMS".equals(action)) {
                        boolean isPhone = data.getBoolean("isPhone");
                        if (isPhone) {
                            PromptDialogs.showSuccess(ResetPasswordActivity.this, R.string.send_phone_sms_code_succeed);
                            AppLogger.debug(getString(R.string.send_phone_sms_code_succeed));
                        } else {
                            PromptDialogs.showSuccess(ResetPasswordActivity.this, R.string.send_mail_code_succeed);
                            AppLogger.debug(getString(R.string.send_mail_code_succeed));
                        }

                        // A successful send resets that channel's fail count and replaces any
                        // running countdown with a new one: 60000 ms in 1000 ms ticks, so about 60
                        // labelled seconds.
                        if (isPhone) {
                            phoneFailCount = 0;
                            if (phoneTimer != null) {
                                phoneTimer.cancel();
                                phoneTimer = null;
                            }

                            phoneTimer = new ResetPasswordActivity.PhoneCountDownTimer(60000L, 1000L);
                            phoneTimer.start();
                        } else {
                            mailboxFailCount = 0;
                            if (mailboxTimer != null) {
                                mailboxTimer.cancel();
                                mailboxTimer = null;
                            }

                            mailboxTimer = new ResetPasswordActivity.MailboxCountDownTimer(60000L, 1000L);
                            mailboxTimer.start();
                        }
                    } else if ("RESET_PASSWORD".equals(action)) {
                        AppLogger.debug(getString(R.string.change_pw_success));

                        showResetPrompt(ResetPasswordActivity.this, ResetPassPromptType.RESET_SUCCESS);
                    }
                } else {
                    // A failed send re-enables that channel's button at once, so the user can
                    // retry without waiting.
                    if (action.equals("SEND_SMS")) {
                        boolean isPhone = data.getBoolean("isPhone");
                        resetSendButton(true, isPhone);
                    }

                    // The AuthStatus codes map to fixed messages. UNKNOWNERROR formats both the
                    // code and the server content into network_error_prompt.
                    if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                        PromptDialogs.showError(ResetPasswordActivity.this, R.string.notify_unkown_host);
                    } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                        PromptDialogs.showError(ResetPasswordActivity.this, R.string.notify_connect_error);
                    } else if (code == AuthStatus.TIMEOUT.getValue()) {
                        PromptDialogs.showError(ResetPasswordActivity.this, R.string.notify_connect_timeout);
                    } else if (code == AuthStatus.JSONERROR.getValue()) {
                        PromptDialogs.showError(ResetPasswordActivity.this, R.string.notify_server_data_error);
                    } else if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                        String notifyFormat = ResetPasswordActivity.this.getResources().getString(R.string.network_error_prompt);
                        String notify = String.format(notifyFormat, code, content);
                        PromptDialogs.showErrorText(ResetPasswordActivity.this, notify);
                    } else if (code == 502) {
                        if (TextUtils.isEmpty(url)) {
                            showCheckFailed();
                        } else {
                            ApiClient client = new ApiClient(getApplicationContext());
                            client.handleGatewayError(customerId, url, ResetPasswordActivity.this);
                        }
                    } else {
                        // The matches are substring tests anywhere in content and are checked in
                        // order, so content holding one of the five listed codes and also "3012"
                        // takes the finish path.
                        if (content != null && !content.isEmpty()) {
                            // these server codes end the flow and hand the message back to the caller
                            if (!content.contains("1043") && !content.contains("1055") && !content.contains("1048") && !content.contains("1059") && !content.contains("1060")) {
                                if (content.contains("3012")) {
                                    showResetPrompt(ResetPasswordActivity.this, ResetPassPromptType.SMS_lIMIT);
                                } else {
                                    PromptDialogs.showErrorText(ResetPasswordActivity.this, content);
                                }
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("content", content);
                                // The caller receives RESULT_OK with the raw content under the
                                // "content" extra.
                                ResetPasswordActivity.this.setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        } else {
                            // Null or empty content still gets a prompt, built from the code with
                            // an empty detail.
                            String notifyFormat = ResetPasswordActivity.this.getApplicationContext().getResources().getString(R.string.network_error_prompt);
                            String notify = String.format(notifyFormat, code, "");
                            PromptDialogs.showErrorText(ResetPasswordActivity.this, notify);
                        }

                        // Only failures that reach this last branch count toward the fail
                        // counters. Network-status codes and 502 leave them unchanged.
                        if (action.equals("RESET_PASSWORD")) {
                            boolean isPhone = data.getBoolean("isPhone");
                            if (isPhone) {
                                ++phoneFailCount;
                            } else {
                                ++mailboxFailCount;
                            }
                        }
                    }
                }
            }

            return true;
        }
    }
}
