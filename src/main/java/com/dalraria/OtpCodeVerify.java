/*
 * Collects a six-character one-time code in six single-character fields and submits it with the
 * login details received as Intent extras. Focus moves forward as each field gets a character and
 * backward on delete. The activity is its own callback: ApiClient reports the login result to
 * onAuthStepResult, which on success stores session values in PrefsUtil and opens the main screen
 * or a password-change screen, and otherwise shows an error and clears the fields. A link opens
 * RecoverOtpKeyDialog, whose outcome arrives in onVerifyResult and, on status 200, restarts the
 * flow in OtpActivity with a reset flag. The fields loadingButton, resetDialog and loginHelper are
 * set by the submit and link handlers and then read by these callbacks.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ui.ClipboardCopyListener;
import app.ui.FeatureFlags;
import app.ui.InfoDialog;
import app.ui.RecoverOtpKeyDialog;
import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.controller.callback.AuthStepCallback;
import app.controller.callback.AccountVerifyCallback;
import app.controller.callback.PwdRuleListCallback;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.common.PrefsUtil;

/**
 * Implements both callback interfaces so the same instance can be handed to ApiClient and to the
 * recovery dialog as OtpCodeVerify.this, and receive their results.
 */
public class OtpCodeVerify extends BaseActivity implements AuthStepCallback, AccountVerifyCallback {
    /**
     * Each field holds at most one character of the code in practice; the submitted code is their
     * texts joined in order 1 to 6.
     */
    public EditText otpDigit1, otpDigit2, otpDigit3, otpDigit4, otpDigit5, otpDigit6;
    public LoadingButton loadingButton;
    /**
     * autoLogin and autoLoginOut are only passed on, to preferences on success or to OtpActivity
     * after recovery; otpMiddleToken is sent with the code and given to the recovery dialog.
     */
    public String autoLogin, autoLoginOut, otpMiddleToken;
    /**
     * When true, the recovery link is hidden and gets no click listener.
     */
    public boolean hiddenLostPhone = false;
    /**
     * These four default to empty strings and are overwritten only when the extra is present, so
     * the isEmpty checks in onCreate do not meet a null when an extra is missing.
     */
    public String customerId = "";
    public String user = "";
    public String password = "";
    public String url = "";
    public String identityProvider = "";
    /**
     * Set only by showResetDialog; onVerifyResult calls dismiss and submitButton on it, so it
     * expects the dialog to have been opened first.
     */
    public RecoverOtpKeyDialog resetDialog;
    /**
     * Replaced on every submit; onAuthStepResult reuses it for requestPwdRule and
     * handleGatewayError, so a result is expected only after a submit has created it.
     */
    public ApiClient loginHelper;
    /**
     * One timestamp shared by all six key listeners, so a delete handled in one field makes any
     * field ignore key events for the next keyDelay ms. The listeners do not check the event
     * action, so one press delivers both a down and an up event. Example: a backspace at t=1000
     * moves focus from field 3 to field 2 and clears it; the up event at t=1040 reaches field 2,
     * but 40 is not greater than 100, so field 1 is left untouched.
     */
    public long lastKeyTime = 0;
    // minimum interval between handled backspace presses, in ms
    public final Integer keyDelay = 100;

    /**
     * Reads the extras, wires the six fields, the recovery link and the submit button, warns if
     * required values are missing, then focuses the first field and opens the keyboard after a
     * short delay.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_page);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The up arrow enabled here is handled in onOptionsItemSelected.
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("autoLogin")) {
                autoLogin = intent.getStringExtra("autoLogin");
            }
            if (intent.hasExtra("autoLoginOut")) {
                autoLoginOut = intent.getStringExtra("autoLoginOut");
            }
            if (intent.hasExtra("otpMiddleToken")) {
                otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            }
            // Defaults to false, so the recovery link stays visible when the extra is absent.
            hiddenLostPhone = intent.getBooleanExtra("hiddenLostPhone", false);
            if (intent.hasExtra("user")) {
                user = intent.getStringExtra("user");
            }
            if (intent.hasExtra("password")) {
                password = intent.getStringExtra("password");
            }
            if (intent.hasExtra("customerId")) {
                customerId = intent.getStringExtra("customerId");
            }
            if (intent.hasExtra("url")) {
                url = intent.getStringExtra("url");
            }
            if (intent.hasExtra("user")) {
                user = intent.getStringExtra("user");
            }
            if (intent.hasExtra("identityProvider")) {
                identityProvider = intent.getStringExtra("identityProvider");
            }
        }

        otpDigit1 = findViewById(R.id.otpDigit1);
        otpDigit2 = findViewById(R.id.otpDigit2);
        otpDigit3 = findViewById(R.id.otpDigit3);
        otpDigit4 = findViewById(R.id.otpDigit4);
        otpDigit5 = findViewById(R.id.otpDigit5);
        otpDigit6 = findViewById(R.id.otpDigit6);

		// Turning off long-click stops the long-press selection and paste menu from opening in any
		// digit field.
		otpDigit1.setLongClickable(false);
		otpDigit2.setLongClickable(false);
		otpDigit3.setLongClickable(false);
		otpDigit4.setLongClickable(false);
		otpDigit5.setLongClickable(false);
		otpDigit6.setLongClickable(false);

        // The first field has no previous field, so a backspace only clears it. Every key listener
        // returns false, so the EditText still handles the event itself after this code runs.
        otpDigit1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastKeyTime) > keyDelay) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpDigit1.getText().length() > 0) {
                            otpDigit1.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // Fields 2 to 6 share one pattern: backspace in an empty field moves focus to the previous
        // field and clears that field as well; backspace in a filled field clears it and keeps
        // focus. Example: with "1" and "2" typed and focus in empty field 3, one backspace moves
        // focus to field 2 and empties it.
        otpDigit2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastKeyTime) > keyDelay) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpDigit2.getText().length() == 0) {
                            otpDigit2.clearFocus();
                            otpDigit1.requestFocus();
                            otpDigit1.setText("");
                        } else if (otpDigit2.getText().length() > 0) {
                            otpDigit2.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        otpDigit3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastKeyTime) > keyDelay) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpDigit3.getText().length() == 0) {
                            otpDigit3.clearFocus();
                            otpDigit2.requestFocus();
                            otpDigit2.setText("");
                        } else if (otpDigit3.getText().length() > 0) {
                            otpDigit3.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        otpDigit4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastKeyTime) > keyDelay) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpDigit4.getText().length() == 0) {
                            otpDigit4.clearFocus();
                            otpDigit3.requestFocus();
                            otpDigit3.setText("");
                        } else if (otpDigit4.getText().length() > 0) {
                            otpDigit4.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        otpDigit5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastKeyTime) > keyDelay) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpDigit5.getText().length() == 0) {
                            otpDigit5.clearFocus();
                            otpDigit4.requestFocus();
                            otpDigit4.setText("");
                        } else if (otpDigit5.getText().length() > 0) {
                            otpDigit5.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        otpDigit6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastKeyTime) > keyDelay) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        if (otpDigit6.getText().length() == 0) {
                            otpDigit6.clearFocus();
                            otpDigit5.requestFocus();
                            otpDigit5.setText("");
                        } else if (otpDigit6.getText().length() > 0) {
                            otpDigit6.setText("");
                        }
                        lastKeyTime = System.currentTimeMillis();
                    }
                }
                return false;
            }
        });

        // Fields 1 to 5 move focus to the next field once they hold exactly one character.
        // Clearing a field with setText("") leaves length 0, so clearing never triggers a jump.
        // Field 6 has no watcher, so focus stays there after the last character.
        otpDigit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    otpDigit1.clearFocus();
                    otpDigit2.requestFocus();
                }
            }
        });

        otpDigit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    otpDigit2.clearFocus();
                    otpDigit3.requestFocus();
                }
            }
        });

        otpDigit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    otpDigit3.clearFocus();
                    otpDigit4.requestFocus();
                }
            }
        });

        otpDigit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    otpDigit4.clearFocus();
                    otpDigit5.requestFocus();
                }
            }
        });

        otpDigit5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 1) {
                    otpDigit5.clearFocus();
                    otpDigit6.requestFocus();
                }
            }
        });

        TextView textViewLink = findViewById(R.id.textViewLink);
        // INVISIBLE keeps the link's space in the layout while hiding it.
        if (hiddenLostPhone) {
            textViewLink.setVisibility(View.INVISIBLE);
        } else {
            textViewLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResetDialog(OtpCodeVerify.this);
                }
            });
        }

        // Submit handler: builds the code, checks its length, starts loading and sends the code
        // through a new ApiClient.
        loadingButton = findViewById(R.id.btn_OtpGo);
        loadingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps while a request is in flight are ignored; the callbacks stop the loading
                // state.
                if (loadingButton.loading) {
                    return;
                }
                // The %s format turns each field's Editable into its text. The length check
                // catches any empty field: with field 4 empty, "12356" has length 5, so WEID0059
                // is shown and nothing is sent. The characters themselves are not checked.
                String otpKey = String.format("%s%s%s%s%s%s", otpDigit1.getText(), otpDigit2.getText(), otpDigit3.getText(), otpDigit4.getText(), otpDigit5.getText(), otpDigit6.getText());
                if (otpKey.length() != 6) {
                    PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0059);
                    return;
                }

                // Loading starts before the request so that repeated taps hit the guard above
                // until a callback stops it.
                loadingButton.startLoading();
                loginHelper = new ApiClient(OtpCodeVerify.this);
                HashMap<String, String> httpHeader = new HashMap<String, String>();
                // The identityProvider header is added only when a non-empty value came in the
                // extras.
                if (identityProvider != null && !identityProvider.isEmpty()) {
                    httpHeader.put("identityProvider", identityProvider);
                }

                // The customer id sent comes from the CUSTOMERIDSTR preference, not from the
                // customerId extra.
                String customerIdStr = PrefsUtil.getString("CUSTOMERIDSTR", "");
                // Passes this activity as the result callback together with the code and
                // otpMiddleToken; the result comes back in onAuthStepResult.
                loginHelper.startAuth(customerIdStr, password, user, url, null, OtpCodeVerify.this, otpKey, otpMiddleToken, true, LoginUIStyle.USERNAME_UI, false, null, httpHeader, null, null, null);
            }
        });
		
		// Only shows an error when a required extra is missing; the page stays open and can still
		// submit. customerId and password are not checked here.
		if (autoLogin == null || autoLogin.isEmpty() || otpMiddleToken == null || otpMiddleToken.isEmpty() || user.isEmpty() || url.isEmpty()) {
			PromptDialogs.showError(this, R.string.otp_missing_parameter);
        }
		
		otpDigit1.requestFocus();
        // A one-shot timer opens the soft keyboard 200 ms after onCreate, giving the focus request
        // time to take effect; cancel() inside the task ends the timer's thread after the single
        // run.
        final java.util.Timer timer = new java.util.Timer();
        timer.schedule( 
                new java.util.TimerTask() {
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputManager != null) {
                        	inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        timer.cancel();
                    }
                }, 
                200
        );
    }

    /**
     * Request code 10006 is the one used to start FirstLoginCPActivity in onAuthStepResult. When
     * that screen returns RESULT_OK with firstLoginSuccess, the same data is passed to this
     * activity's caller and the page closes; any other result leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 10006 && resultCode == RESULT_OK && data != null && data.hasExtra("firstLoginSuccess")) {
            setResult(RESULT_OK,data);
            finish();
        }
    }

    /**
     * Empties all six fields and returns focus to the first. The text watchers act only on a
     * length of 1, so the clearing does not move focus forward.
     */
    public final void clearInputs() {
        otpDigit1.setText("");
        otpDigit2.setText("");
        otpDigit3.setText("");
        otpDigit4.setText("");
        otpDigit5.setText("");
        otpDigit6.setText("");
        otpDigit5.clearFocus();
        otpDigit1.requestFocus();
    }

    /**
     * Shows an InfoDialog centred at 85% of the screen width, e.g. 1080 px wide gives 918 px.
     * Showing is skipped while the activity is finishing, and a BadTokenException is logged
     * instead of crashing. The dismiss listener gets msg and code and is attached after the show
     * attempt, so it is set even when the dialog was not shown.
     */
    public static void showDialogWithDismiss(OtpCodeVerify mActivity, final String msg, final String code) {
        Dialog dialog = new InfoDialog(mActivity, msg);
        Window window = dialog.getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            lp.width = (int) (dm.widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }
        if (!mActivity.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(mActivity.getString(R.string.WEID0026, e.getMessage()));
            }
        }

        dialog.setOnDismissListener(new ClipboardCopyListener(mActivity, msg, code));
    }
    /**
     * Static form of clearInputs, used from the result callback.
     */
    public static void resetInputs(OtpCodeVerify mActivity) {
        mActivity.clearInputs();
    }

    /**
     * Stores the dialog in resetDialog so that onVerifyResult and onCheckFailed can reach it and
     * its submit button later. It is sized and shown with the same 85% width, finishing check and
     * exception logging as showDialogWithDismiss.
     */
    public static void showResetDialog(OtpCodeVerify mActivity) {
        mActivity.resetDialog = new RecoverOtpKeyDialog(mActivity, mActivity.otpMiddleToken, mActivity.url, mActivity.customerId);
        Window window = mActivity.resetDialog.getWindow();
        if (window != null) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
            lp.width = (int) (dm.widthPixels * 0.85);
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }
        if (!mActivity.isFinishing()) {
            try {
                mActivity.resetDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(mActivity.getString(R.string.WEID0026, e.getMessage()));
            }
        }
    }

    /**
     * ApiClient may call this off the main thread, so all work runs in runOnUiThread. Inside,
     * customerId, password, userId and url are this method's parameters, which hide the fields of
     * the same names, so the stored values come from the callback and not from the extras.
     */
    @Override
    public void onAuthStepResult(final AuthStep authStep,final AuthMethod authMethod,final ResponseResult resDto,final String customerId,final String password,final String userId,final String url,final String sn) {
        runOnUiThread(new Runnable() {
            public void run() {
                AppLogger.debug("otp doWithAuthResult resDto:" + resDto);
                int code = resDto.getCode();
                String content = resDto.getContent();
                // The button keeps loading on code 0, because the page either navigates away or
                // fetches password rules, and on 502, which is handed to handleGatewayError. The
                // code 0 failure paths below stop it themselves.
                if (code != 0 && code != 502) {
                    loadingButton.stopLoading();
                }
                if (code == 0) {
                    try {
                        // The content must parse to a JSON object; an array or other value fails
                        // the cast, and that exception is caught below like a parse error.
                        JSONObject obj = (JSONObject)(new JSONTokener(content)).nextValue();
                        // Code 0 counts as a login only when the response carries
                        // X-LW-AUTH-HEADER; without it the error branch below runs.
                        if (obj.has("X-LW-AUTH-HEADER")) {
                            Boolean changePwd = false;
                            // needResetPassword defaults to false when absent, which selects the
                            // normal login path.
                            if (obj.has("needResetPassword")) {
                                changePwd = obj.getBoolean("needResetPassword");
                                AppLogger.debug("return needResetPassword");
                            } else {
                                AppLogger.debug("no-return needResetPassword");
                            }

                            AppLogger.debug("needResetPassword:" + changePwd);

                            if (changePwd) {
                                // Password-change path: saves url, token and customer id, loads
                                // the password rules, then opens FirstLoginCPActivity with request
                                // code 10006. Its result is handled in onActivityResult. The rule
                                // callback's code and message are not read; the rules object is
                                // passed on as received.
                                HashMap<String, String> authLoginVars = new HashMap<String, String>();
                                authLoginVars.put("AUTHURL", url);
                                authLoginVars.put("TOKEN", obj.getString("X-LW-AUTH-HEADER"));
                                authLoginVars.put("CUSTOMERID", customerId);
                                PrefsUtil.saveAll(authLoginVars);

                                AppLogger.debug("begin req pwd rule");
                                loginHelper.requestPwdRule(url, customerId, new PwdRuleListCallback() {
                                    @Override
                                    public void onRuleListLoaded(final FirstPwdRuleArr arr,int code,String m) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppLogger.debug("cryptographicRule pwdRule:" + arr);
                                                Intent j = new Intent();
                                                j.setClass(OtpCodeVerify.this, FirstLoginCPActivity.class);
                                                j.putExtra("ChangePWDType", "1");
                                                j.putExtra("pwdRule", arr);
                                                startActivityForResult(j, 10006);
                                            }
                                        });
                                    }
                                });
                            } else {
                                AppLogger.info(OtpCodeVerify.this.getString(R.string.WEID0087, userId));
                                HashMap<String, String> authLoginVars = new HashMap<String, String>();
                                // allowChangePass is stored as "1" or "0" and defaults to "1" when
                                // the response omits it.
                                if (obj.has("allowChangePass")) {
                                    authLoginVars.put("allowChangePass", obj.getBoolean("allowChangePass") ? "1" : "0");
                                } else {
                                    authLoginVars.put("allowChangePass", "1");
                                }
                                authLoginVars.put("USERNAME", userId);
                                // A null or empty password is stored as the literal "*****"
                                // instead of an empty value.
                                authLoginVars.put("PASSWORD", (password == null || password.isEmpty()) ? "*****" : password);
                                authLoginVars.put("CUSTOMERID", customerId);
                                authLoginVars.put("AUTHURL", url);
                                authLoginVars.put("TOKEN", obj.getString("X-LW-AUTH-HEADER"));
                                // autoLogin and autoLoginOut are stored as received and may be
                                // null when those extras were absent.
                                authLoginVars.put("AUTOLOGIN", autoLogin);
                                authLoginVars.put("AUTOLOGINOUT", autoLoginOut);
                                authLoginVars.put("SN", sn);
                                // Joins the codes as a bullet list. Example: codes A and B build
                                // "· A\n· B\n· "; dropping the last two characters removes the
                                // trailing "· ", giving "· A\n· B\n". An empty array builds "· "
                                // and stores an empty string.
                                if (obj.has("otpRecoverCode")) {
                                    JSONArray recoverCodes = obj.getJSONArray("otpRecoverCode");
                                    StringBuilder stringBuilder = new StringBuilder();
                                    stringBuilder.append("· ");
                                    for (int i = 0; i < recoverCodes.length(); i++) {
                                        stringBuilder.append(recoverCodes.get(i)).append("\n· ");
                                    }
                                    if (stringBuilder.length() != 0) {
                                        authLoginVars.put("OTP_RECOVERY_CODE", stringBuilder.substring(0, stringBuilder.length() - 2));
                                    }
                                }
                                PrefsUtil.saveAll(authLoginVars);

                                // After storing, the prompt is dismissed and the main screen
                                // opens, AppexMainActivity when FeatureFlags.enabled and
                                // MainActivity otherwise. This page and the login activity
                                // instance, if one is registered, are then finished.
                                PromptDialogs.dismissDialog();
                                Intent i = new Intent();
                                if (FeatureFlags.enabled) {
                                    i.setClass(getApplicationContext(), AppexMainActivity.class);
                                } else {
                                    i.setClass(getApplicationContext(), MainActivity.class);
                                }
                                startActivity(i);
                                finish();
                                if (BaseLoginActivity.instance != null) {
                                    BaseLoginActivity.instance.finish();
                                }
                            }
                        } else {
                            // Code 0 without the auth header: the raw content is logged and the
                            // same WEID0054 error as a parse failure is shown.
                            loadingButton.stopLoading();
                            AppLogger.error(OtpCodeVerify.this.getString(R.string.WEID0038) + content);
                            PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0054);
                        }
                    } catch (Exception e) {
                        loadingButton.stopLoading();
                        AppLogger.error(OtpCodeVerify.this.getString(R.string.WEID0038) + content + " " + e.getMessage());
                        PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0054);
                    }
                    } else if (code == AuthStatus.UNKNOWNHOST.getValue()) {
                    PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0064);
                } else if (code == AuthStatus.CONNECTERROR.getValue()) {
                    PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0066);
                } else if (code == AuthStatus.JSONERROR.getValue()) {
                    PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0054);
                } else if (code == AuthStatus.TIMEOUT.getValue()) {
                    PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0047);
                } else if (code == 502) {
                    loginHelper.handleGatewayError(customerId, url, OtpCodeVerify.this);
                } else {
                    // Any other code is logged and the content text decides what happens:
                    // UNKNOWNERROR and empty content show the code through the WEID0052 template,
                    // and other content is matched by substring.
                    AppLogger.debug(OtpCodeVerify.this.getString(R.string.WEID0086,code, userId, customerId));
                    AppLogger.debug(content);
                    if (code == AuthStatus.UNKNOWNERROR.getValue()) {
                        String errMsg_tmpl = getResources().getString(R.string.WEID0052);
                        PromptDialogs.showErrorText(OtpCodeVerify.this, String.format(errMsg_tmpl, code,content));
                    } else {
                        if (content == null || content.length() == 0) {
                            String errMsg_tmpl = getResources().getString(R.string.WEID0052);
                            PromptDialogs.showErrorText(OtpCodeVerify.this, String.format(errMsg_tmpl, code,""));
                        } else {
                            // The substring tests run in order, so content containing both "401"
                            // and "1108" takes this branch. With "binding" present, a non-empty
                            // ApiClient.otpRecoveryCode is saved first, then bindingMessage is
                            // shown in a dialog whose dismiss listener receives the device serial
                            // number.
                            if (content.contains("401")) {
                                if (content.contains("binding")) {
                                    if (ApiClient.otpRecoveryCode != null && !ApiClient.otpRecoveryCode.isEmpty()) {
                                        PrefsUtil.putString("OTP_RECOVERY_CODE", ApiClient.otpRecoveryCode);
                                    }
                                    showDialogWithDismiss(OtpCodeVerify.this, ApiClient.bindingMessage , PrefsUtil.getSerialNumber(OtpCodeVerify.this));
                                } else {
                                    PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0076);
                                }
                            } else if (content.contains("1108")) {
                                Intent intent = new Intent();
                                intent.putExtra("content", content);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else if (content.contains("1112") || content.contains("1025")) {
                                Intent intent = new Intent();
                                intent.putExtra("content", content);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                PromptDialogs.showErrorText(OtpCodeVerify.this, content);
                            }
                        }
					}
                }
                // Every non-zero code clears the fields, including 502 and the branches that
                // finish the activity.
                if (code != 0) {
                    resetInputs(OtpCodeVerify.this);
                }
			}
        });
	}


    /**
     * Reports the recovery check started from RecoverOtpKeyDialog. Success here is status 200,
     * unlike code 0 in onAuthStepResult. otpMiddleToken and user are parameters that hide the
     * fields of the same names, so the intent carries the callback's values for those two and the
     * field values for the rest.
     */
    @Override
    public void onVerifyResult(final int code,final String message,final String otpMiddleToken,final String user,final String otpKey){
		runOnUiThread(new Runnable() {
			public void run() {
				int statusCode = code;
				// On success the dialog closes and OtpActivity starts with reset=true, the
				// received otpKey and every login value, and this page finishes.
				if (statusCode == 200) {
					resetDialog.dismiss();
					Intent i = new Intent();
					i.putExtra("otpMiddleToken", otpMiddleToken);
					i.putExtra("autoLogin", autoLogin);
					i.putExtra("autoLoginOut", autoLoginOut);
					i.putExtra("otpkey", otpKey);
					i.putExtra("user", user);
					i.putExtra("password", password);
					i.putExtra("url", url);
					i.putExtra("customerId", customerId);
					i.putExtra("reset", true);
					i.putExtra("identityProvider", identityProvider);
					i.setClass(getApplicationContext(), OtpActivity.class);
					startActivity(i);
					finish();
				} else {
					// As in onAuthStepResult, the dialog's button keeps loading on 502 because
					// handleGatewayError takes over; it stops for every other failure.
					if (statusCode != 502) {
                        resetDialog.submitButton.stopLoading();
					}
					if (code == AuthStatus.UNKNOWNHOST.getValue()) {
						PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0064);
					} else if (code == AuthStatus.CONNECTERROR.getValue()) {
						PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0066);
					} else if (code == AuthStatus.JSONERROR.getValue()) {
						PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0054);
					} else if (code == AuthStatus.TIMEOUT.getValue()) {
						PromptDialogs.showError(OtpCodeVerify.this, R.string.WEID0047);
					} else if (code == 502) {
						// A new ApiClient is created here because loginHelper exists only after a
						// code submit, which may not have happened before recovery.
						new ApiClient(OtpCodeVerify.this).handleGatewayError(customerId, url, OtpCodeVerify.this);
					} else {
						// Remaining codes show the message text, or the WEID0052 template with the
						// code when the message is empty or the status is UNKNOWNERROR.
						AppLogger.debug(message);
						if (code == AuthStatus.UNKNOWNERROR.getValue()) {
							String errMsg_tmpl = getResources().getString(R.string.WEID0052);
							PromptDialogs.showErrorText(OtpCodeVerify.this, String.format(errMsg_tmpl, code,message));
						} else {
							if (message == null || message.length() == 0) {
								String errMsg_tmpl = getResources().getString(R.string.WEID0052);
								PromptDialogs.showErrorText(OtpCodeVerify.this, String.format(errMsg_tmpl, code,""));
							} else {
								PromptDialogs.showErrorText(OtpCodeVerify.this, message);
							}
						}
					}
				}
			}
		});
    }

    /**
     * Stops both spinners. The resetDialog null check covers the case where the recovery dialog
     * was never opened.
     */
    @Override
    public void onCheckFailed() {
        if(loadingButton.loading){
            loadingButton.stopLoading();
        }
        if(resetDialog != null ){
            resetDialog.submitButton.stopLoading();
        }
    }

    /**
     * Left empty, so messages sent through this callback are not shown on this page.
     */
    @Override
    public void showErrorMessage(String errorMessage) {
    }

    /**
     * Left empty; this page has no forget-password control to enable or disable.
     */
    @Override
    public void setForgetPasswordEnabled(boolean enabled) {
    }

	
    /**
     * The up arrow clears the code fields and closes the page. True is returned for every item, so
     * the event is consumed even though only home does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            clearInputs();
            finish();
        }
        return true;
    }
}
