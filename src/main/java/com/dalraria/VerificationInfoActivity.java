/*
 * Drives the forgot-password account check: the user enters an account and, when that field is
 * visible, a captcha code, and submitting runs a ForgotPasswordTask on a new thread with this
 * activity's handler. Results arrive as messages to ResultHandler on the thread that built the
 * activity. Depending on the result, it shows a captcha image, reports an error, or opens
 * ResetPasswordActivity with the contacts and tokens for the reset method. The captcha token, the
 * customer id from the launching intent and the ApiClient made on submit are shared between the
 * submit path and the captcha-refresh clicks.
 */
package com.dalraria;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.common.AppConfig;
import app.auth.AppLogger;
import app.auth.ApiClient;
import app.auth.PromptDialogs;
import app.auth.ForgotPasswordTask;
import app.util.StringUtils;
import app.common.PrefsUtil;

import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.enums.AuthStatus;
import com.dalraria.view.LoadingButton;

public class VerificationInfoActivity extends BaseActivity {

    public EditText accountInput;
    public EditText codeInput;
    public ImageView refreshButton;
    public ImageView captchaImage;
    public ImageView loadingView;
    public LoadingButton submitButton;
    public ApiClient presenter;
    /**
     * Filled from the refreshToken of each captcha result and sent back with the next submit and
     * with captcha refreshes; onCreate sets it before any request so it is never null when passed
     * on.
     */
    public String captchaToken;
    /**
     * Full value from the launching intent; only the on-screen copy goes through
     * PrefsUtil.truncate.
     */
    public String customerId;
    /**
     * Built in a field initializer with no Looper argument, so it binds to the thread creating the
     * activity and its callback may touch views even though results are produced on a worker
     * thread.
     */
    public final Handler handler = new Handler(new ResultHandler());

    /**
     * Single dispatch point for background results: message 12304 carries a result Bundle, and
     * message 12305 only ends the captcha spinner.
     */
    public class ResultHandler implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Runs for every message, so the submit button leaves its loading state even when the
            // result is an error or a refresh reply.
            VerificationInfoActivity.this.submitButton.stopLoading();
            if (message.what == 12304) {
                Bundle data = message.getData();
                int code = data.getInt("code");
                String string = data.getString("content");
                String url = data.getString("url");
                // This local shadows the customerId field; the value from the result bundle is
                // what gets forwarded to the reset screen and to handleGatewayError.
                String customerId = data.getString("customerId");
                String step = data.getString("step");
                if (code == 200) {
                    // A captcha step reveals the code field, so from now on submit requires a
                    // non-empty code.
                    if ("GET_CAPTCHA".equals(step)) {
                        VerificationInfoActivity.this.captchaToken = data.getString("refreshToken");
                        byte[] byteArray = data.getByteArray("image");
                        Bitmap decodeByteArray = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        VerificationInfoActivity.this.captchaImage.setImageBitmap(decodeByteArray);
                        VerificationInfoActivity.this.captchaImage.setVisibility(View.VISIBLE);
                        VerificationInfoActivity.this.codeInput.setVisibility(View.VISIBLE);
                        // Needed because the code field just became visible, which changes whether
                        // the button should look active.
                        VerificationInfoActivity.this.updateSubmitButton();
                        VerificationInfoActivity.this.loadingView.setVisibility(View.INVISIBLE);
                        VerificationInfoActivity.this.loadingView.clearAnimation();
                    } else {
                        String username = data.getString("username");
                        int i = data.getInt("resetPwdMethod");
                        String phone = data.getString("phone");
                        String mailbox = data.getString("mailbox");
                        String phoneToken = data.getString("phoneMiddleToken");
                        String mailboxToken = data.getString("mailboxMiddleToken");
                        FirstPwdRuleArr fpr = (FirstPwdRuleArr) data.getSerializable("pwdRule");

                        // The reset method picks which contacts are forwarded: 0 needs at least
                        // one of phone or mailbox, 1 needs a phone, 2 needs a mailbox, 3 is
                        // refused, and any other value does nothing.
                        if (i == 0) {
                            if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(mailbox)) {
                                PromptDialogs.showErrorText(VerificationInfoActivity.this, VerificationInfoActivity.this.getResources().getString(R.string.reset_no_contact));
                            } else {
                                VerificationInfoActivity.openResetPassword(VerificationInfoActivity.this, url, customerId, username, i, phone, mailbox, phoneToken, mailboxToken, fpr);
                            }
                        } else if (i == 1) {
                            if (TextUtils.isEmpty(phone)) {
                                PromptDialogs.showErrorText(VerificationInfoActivity.this, VerificationInfoActivity.this.getResources().getString(R.string.reset_no_phone));
                            } else {
                                // Example: method 1 with both a phone and a mailbox present still
                                // sends "" for the mailbox and its token, so the next screen sees
                                // only the phone route.
                                VerificationInfoActivity.openResetPassword(VerificationInfoActivity.this, url, customerId, username, i, phone, "", phoneToken, "", fpr);
                            }
                        } else if (i == 2) {
                            if (TextUtils.isEmpty(mailbox)) {
                                PromptDialogs.showErrorText(VerificationInfoActivity.this, VerificationInfoActivity.this.getResources().getString(R.string.reset_no_mailbox));
                            } else {
                                VerificationInfoActivity.openResetPassword(VerificationInfoActivity.this, url, customerId, username, i, "", mailbox, "", mailboxToken, fpr);
                            }
                        } else if (i == 3) {
                            PromptDialogs.showErrorText(VerificationInfoActivity.this, VerificationInfoActivity.this.getResources().getString(R.string.reset_not_allowed));
                        }
                    }
                } else if (code == 404) {
                    PromptDialogs.showErrorText(VerificationInfoActivity.this, VerificationInfoActivity.this.getResources().getString(R.string.reset_account_not_found));
                } else if (code == 502) {
                    // With no url the check is reported as failed; otherwise the presenter from
                    // the last submit handles it, using the bundle's customerId.
                    if (TextUtils.isEmpty(url)) {
                        VerificationInfoActivity.this.showCheckFailed();
                    } else {
                        ApiClient p = VerificationInfoActivity.this.presenter;
                        p.handleGatewayError(customerId, url, VerificationInfoActivity.this);
                    }
                } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    PromptDialogs.showError(VerificationInfoActivity.this, R.string.server_unknown_host);
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    PromptDialogs.showError(VerificationInfoActivity.this, R.string.server_connect_error);
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    PromptDialogs.showError(VerificationInfoActivity.this, R.string.verify_timeout);
                } else if (code == AuthStatus.JSONERROR.getValue()) {
                    PromptDialogs.showError(VerificationInfoActivity.this, R.string.verify_data_error);
                } else if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                    // Known failure codes map to fixed strings; this one formats the numeric code
                    // and the server text into verify_error_code.
                    String format = VerificationInfoActivity.this.getResources().getString(R.string.verify_error_code);
                    PromptDialogs.showErrorText(VerificationInfoActivity.this, String.format(format, new Object[]{Integer.valueOf(code), string}));
                } else if (string == null || string.isEmpty()) {
                    String format = VerificationInfoActivity.this.getApplicationContext().getResources().getString(R.string.verify_error_code);
                    PromptDialogs.showErrorText(VerificationInfoActivity.this, String.format(format, new Object[]{Integer.valueOf(code), ""}));
                } else {
                    AppLogger.error(string);
                    PromptDialogs.showErrorText(VerificationInfoActivity.this, string);
                }
            } else if (message.what == 12305) {
                VerificationInfoActivity.this.loadingView.setVisibility(View.INVISIBLE);
                VerificationInfoActivity.this.loadingView.clearAnimation();
                VerificationInfoActivity.this.refreshButton.setVisibility(View.VISIBLE);
            }
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification_info);
        this.captchaToken = "";
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        this.submitButton = findViewById(R.id.submit_button);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nextText;
                // The loading flag blocks repeat taps while a request is running; ResultHandler
                // clears it.
                if (!VerificationInfoActivity.this.submitButton.loading) {
                    String userStr = StringUtils.getTrimmedText(VerificationInfoActivity.this.accountInput);
                    // An empty account is ignored without any message.
                    if (!userStr.isEmpty()) {
                        // Example: a 65-character account shows account_too_long and sends
                        // nothing, while 64 characters are accepted.
                        if (userStr.length() > 64) {
                            PromptDialogs.showError(VerificationInfoActivity.this, R.string.account_too_long);
                            return;
                        }
                        nextText = "";
                        // The code is read only when its field is visible; otherwise an empty code
                        // is sent, which is the state before any captcha has been shown.
                        if (VerificationInfoActivity.this.codeInput.getVisibility() == View.VISIBLE) {
                            nextText = StringUtils.getTrimmedText(VerificationInfoActivity.this.codeInput);
                            if (nextText.isEmpty()) {
                                return;
                            }
                        }
                        VerificationInfoActivity.this.submitButton.startLoading();
                        // A fresh client is made on every submit and kept in presenter, which the
                        // refresh clicks and the gateway branch then use.
                        VerificationInfoActivity.this.presenter = new ApiClient(VerificationInfoActivity.this.getApplicationContext());
                        Runnable runnable = new ForgotPasswordTask(presenter, customerId, handler, nextText, captchaToken, userStr);
                        new Thread(runnable).start();
                    }
                }
            }
        });
        TextView customerIdView = findViewById(R.id.customer_id_text);
        Drawable drawable_customer_id;
        if (AppConfig.BACKGROUND_GRAY) {
            drawable_customer_id = ContextCompat.getDrawable(this, R.drawable.icon_customer_id_gray);
        } else {
            drawable_customer_id = ContextCompat.getDrawable(this, R.drawable.icon_customer_id);
        }
        // setCompoundDrawables draws using the drawable's own bounds, so without these it would
        // have no size and not appear.
        drawable_customer_id.setBounds(0, 0, drawable_customer_id.getMinimumWidth(), drawable_customer_id.getMinimumHeight());
        customerIdView.setCompoundDrawables(drawable_customer_id, null, null, null);
        this.accountInput = findViewById(R.id.input_account);
        this.accountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                VerificationInfoActivity.this.updateSubmitButton();
            }
        });
        this.codeInput = findViewById(R.id.captcha_code);
        this.codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                VerificationInfoActivity.this.updateSubmitButton();
            }
        });
        this.loadingView = findViewById(R.id.verify_loading);
        this.refreshButton = findViewById(R.id.refresh_code);
        this.refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the old code, hides the stale image and the button itself, and starts the
                // spinner. The reply then either shows a new image or, via 12305, brings the
                // button back.
                VerificationInfoActivity.this.codeInput.setText("");
                VerificationInfoActivity.this.captchaImage.setVisibility(View.INVISIBLE);
                VerificationInfoActivity.this.refreshButton.setVisibility(View.INVISIBLE);
                VerificationInfoActivity.this.showCaptchaLoading();
                VerificationInfoActivity.this.presenter.refreshCaptcha(VerificationInfoActivity.this.captchaToken, VerificationInfoActivity.this.handler);
            }
        });
        this.captchaImage = findViewById(R.id.captcha_image);
        // Tapping the image behaves exactly like the refresh button.
        this.captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerificationInfoActivity.this.codeInput.setText("");
                VerificationInfoActivity.this.captchaImage.setVisibility(View.INVISIBLE);
                VerificationInfoActivity.this.refreshButton.setVisibility(View.INVISIBLE);
                VerificationInfoActivity.this.showCaptchaLoading();
                VerificationInfoActivity.this.presenter.refreshCaptcha(VerificationInfoActivity.this.captchaToken, VerificationInfoActivity.this.handler);
            }
        });
        Intent intent = getIntent();
        if (intent != null) {
            String customerIdStr = intent.getStringExtra("customerIdStr");
            this.customerId = customerIdStr;
            // Only the display is shortened, to 24 via PrefsUtil.truncate; requests use the
            // untouched field.
            customerIdView.setText(PrefsUtil.truncate(customerIdStr, 24));
        }
        // Sets the initial look from whatever the fields hold right after setup.
        updateSubmitButton();
    }

    public void showCaptchaLoading() {
        this.loadingView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate_loading);
        // A linear interpolator keeps the rotation at constant speed; callers stop it with
        // clearAnimation when hiding the view.
        animation.setInterpolator(new LinearInterpolator());
        this.loadingView.startAnimation(animation);
    }

    /**
     * Only swaps the background to signal readiness; it does not enable or disable the button, and
     * the click handler repeats its own checks.
     */
    public final void updateSubmitButton() {
        boolean isAccountEmpty = false;
        boolean isCodeEmpty = false;
        String username = StringUtils.getTrimmedText(this.accountInput);
        if (this.codeInput.getVisibility() == View.VISIBLE) {
            // The code counts only while its field is visible; a whitespace-only code counts as
            // empty.
            isCodeEmpty = this.codeInput.getText().toString().trim().isEmpty();
        }
        if (username.isEmpty()) {
            isAccountEmpty = true;
        }
        if (isAccountEmpty || isCodeEmpty) {
            this.submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_image_button_normal));
        } else {
            this.submitButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_image_button_enabled));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, but only the home arrow closes the screen.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reset screen returning RESULT_OK with a content extra has its text shown here as an
        // error dialog; other results are silent.
        if (requestCode == 10005 && resultCode == RESULT_OK && data != null && data.hasExtra("content")) {
            PromptDialogs.showErrorText(this, data.getStringExtra("content"));
        }
    }

    /**
     * Static helper that takes the activity explicitly; empty strings passed for a contact and its
     * token mark that route as unused.
     */
    public static void openResetPassword(VerificationInfoActivity v, String url, String customerId, String username, int resetType, String phoneMasked, String emailMasked, String phoneToken, String emailToken, FirstPwdRuleArr pwdRule) {
        Intent intent = new Intent();
        intent.setClass(v.getApplicationContext(), ResetPasswordActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("customerId", customerId);
        intent.putExtra("username", username);
        intent.putExtra("resetPwdMethod", resetType);
        intent.putExtra("phoneMiddleToken", phoneToken);
        intent.putExtra("mailboxMiddleToken", emailToken);
        intent.putExtra("phone", phoneMasked);
        intent.putExtra("mailbox", emailMasked);
        intent.putExtra("pwdRule", pwdRule);

        // After launching, the form returns to its account-only state: inputs cleared and captcha
        // views hidden. A later submit therefore sends no code until a new captcha is shown.
        v.startActivityForResult(intent, 10005);
        v.accountInput.setText("");
        v.codeInput.setText("");
        v.codeInput.setVisibility(View.INVISIBLE);
        v.loadingView.setVisibility(View.INVISIBLE);
        v.captchaImage.setVisibility(View.INVISIBLE);
        v.refreshButton.setVisibility(View.INVISIBLE);
    }
}
