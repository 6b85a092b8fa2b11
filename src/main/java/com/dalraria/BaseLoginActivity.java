/*
 * Runs the login screen. onCreate restores the cached customer, user and auth-method data, sizes
 * the form to the screen, picks a LoginUIStyle and attaches listeners, reaching views held by the
 * concrete LoginActivity. Logins go through ApiClient. Results come back through the
 * AuthStepCallback, SilentListener and ValidateUserCallback methods, where onValidateUser chooses
 * between an upgrade prompt, a gateway error and doLogin, and doLogin arms a 30-second timeout.
 * onNewIntent resumes the SSO and Ding browser flows, and onResume rebuilds a pending SMS
 * verification dialog. timeoutHandler, the upgrade strings and the static instance and ssoPending
 * are shared across these callbacks; onDestroy clears instance and timeoutHandler.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.GsonHolder;
import app.auth.LogoutRequest;
import app.auth.OAuthCallbackTask;
import app.auth.PromptDialogs;
import app.common.PrefsUtil;
import app.controller.callback.AuthStepCallback;
import app.controller.callback.SilentListener;
import app.controller.callback.ValidateUserCallback;
import app.ui.ConfirmCancelDialog;
import app.ui.ContinueLoginListener;
import app.ui.CustomerUiClickListener;
import app.ui.DingLoginClickListener;
import app.ui.FeatureFlags;
import app.ui.InfoDialog;
import app.ui.LoginClickListener;
import app.ui.LoginFieldWatcher;
import app.ui.LoginHidePanelClickListener;
import app.ui.LoginUsernameTextWatcher;
import app.ui.LoginShowPanelClickListener;
import app.ui.LoginPasswordTextWatcher;
import app.ui.LoginVerifyClickListener;
import app.ui.LoginTimeoutRunnable;
import app.ui.SmsVerifyDialog;
import app.ui.SsoLoginClickListener;
import app.upgrade.dialog.UpgradeDialog;
import app.util.StringUtils;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.SMSDlgParam;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.param.ValidateUserParam;
import com.dalraria.view.LoadingButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base whose onCreate casts this to LoginActivity, so LoginActivity is the only subclass
 * this code can run as; fields such as usernameInput, titleView and logoView are assigned through
 * that cast.
 */
public abstract class BaseLoginActivity extends BaseActivity
        implements AuthStepCallback, SilentListener, ValidateUserCallback {

    /**
     * Current layout style, set in onCreate from the intent or the cache and switched to DINGDING
     * in onNewIntent; setLoginButtonEnabled and onNewIntent read it to decide which spinner to
     * start.
     */
    public volatile LoginUIStyle uiStyle;
    /**
     * Taken from the IsManual intent extra in onCreate; stays false when the extra is absent.
     */
    public boolean isManual = false;
    public TextView forgetPasswordView;
    public CheckBox rememberCheckBox;
    public CheckBox autoLoginCheckBox;
    public EditText customerIdInput;
    public EditText passwordInput;
    public LoadingButton loginButton;
    public LoadingButton usernameLoginButton;
    public LinearLayout formLayout;
    public ConstraintLayout loadingLayout;
    public ImageView loadingImage;
    public ConstraintLayout dingLayout;
    public ConstraintLayout ssoLayout;
    /**
     * Auth configurations parsed from the cached METHOD_STR JSON in onCreate; null when nothing is
     * cached or parsing yields null.
     */
    public ArrayList<AuthConfigsDto> authConfigs;
    /**
     * Created in onCreate only after the first-run check, so it stays null when the privacy screen
     * is shown instead; doLogin and the SSO callback task use it.
     */
    public ApiClient loginPresenter;
    /**
     * Kept in a field so onDestroy can dismiss it; each showErrorMessage call replaces it.
     */
    public ConfirmCancelDialog lowVersionDialog;
    /**
     * The three upgrade strings are written by onValidateUser and read later by the confirm path
     * of showErrorMessage; if no validation result arrived first, newVersion is null and a
     * version-not-recognized error is shown instead of the upgrade dialog.
     */
    public String upgradeDescription;
    public String newVersion;
    public String downloadUrl;
    // 后台开关控制忘记密码功能是否开启, 默认是关闭
    public boolean forgetPasswordEnabled = "1".equals(PrefsUtil.getString("EnableForgetPassword", "0"));


    /**
     * onResume rebuilds the SMS dialog only while this is true and smsDialog is set; the dialog's
     * dismiss listener clears it once the dialog closes normally.
     */
    public Boolean smsDialogPending = false;
    public SmsVerifyDialog smsDialog;
    /**
     * Snapshot of the SMS dialog's inputs and countdown, refreshed before each rebuild and on
     * every dismiss.
     */
    public SMSDlgParam smsParam;
    /**
     * Holds the handler doLogin posts its timeout to; removing its callbacks cancels the pending
     * LoginTimeoutRunnable.
     */
    public Handler timeoutHandler;
    /**
     * onNewIntent treats a URI intent as an SSO callback only while this is true, and resets it to
     * false before checking the scheme, so one browser return is handled at most once.
     */
    public static volatile boolean ssoPending;

    /**
     * Set in onCreate once the first-run check is passed; onDestroy resets it to null.
     */
    public static BaseLoginActivity instance;

    /**
     * true hides the form and spins loadingImage with a linear interpolator so the rotation speed
     * stays constant; false restores the form and stops the spin.
     */
    public void showLoading(boolean visible) {
        if (visible) {
            formLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            Animation rotationAnim = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
            rotationAnim.setInterpolator(new LinearInterpolator());
            loadingImage.startAnimation(rotationAnim);
        } else {
            formLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
    }

    /**
     * Static so callbacks can start a login on a given activity. A new Handler bound to the
     * calling thread's looper posts LoginTimeoutRunnable 30 * 1000 = 30000 ms ahead, before
     * ApiClient.login is called, so the timeout fires unless its callbacks are removed first, as
     * onValidateUser's upgrade popup and onDestroy do. Each call replaces timeoutHandler.
     */
    public static void doLogin(BaseLoginActivity activity, ValidateUserParam param) {
        // 登录超时处理
        activity.timeoutHandler = new Handler();
        activity.timeoutHandler.postDelayed(new LoginTimeoutRunnable(activity), 30 * 1000);
        // Every value of the request object is forwarded unchanged to ApiClient.login.
        activity.loginPresenter.login(param.getAuthUrl(), param.getUIStyle(),
                param.getCustomerId(), param.isManulLogin(), param.getCallback(), param.getId(), param.getToken(),
                param.isChangePass(), param.getPassword(), param.getUsername(), param.getValidationCode(), param.getOtpMiddleToken(),
                param.getMapParam(), param.getAuthDingDto());
    }

    /**
     * Shows an InfoDialog at 85% of the screen width, e.g. 1080 px gives 918 px. The layout is
     * applied before show so the window opens at that size. Nothing is shown while the activity is
     * finishing, and a BadTokenException is logged rather than thrown.
     */
    public void showErrorDialog(final String title, final String message) {
        final InfoDialog infoDialog = new InfoDialog(this, title);
        Window dialogWindow = infoDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics d = getResources().getDisplayMetrics();
            lp.width = (int)(d.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }

        if (!isFinishing()) {
            try {
                infoDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(this.getString(R.string.login_dialog_bad_token_exception_err,
                        e.getMessage()));
            }
        }

        // On confirm, title and message are copied to the clipboard, each followed by a newline,
        // e.g. "Error" and "Timeout" become "Error\nTimeout\n"; dismissing without confirming
        // copies nothing.
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                InfoDialog d = (InfoDialog)dialog;
                if (d.confirmed) {
                    ClipboardManager clipboardService = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    if (clipboardService != null) {
                        ClipData cd = ClipData.newPlainText(
                                "Label",
                                title + "\n" +
                                        message + "\n"
                        );
                        clipboardService.setPrimaryClip(cd);
                    }
                }
            }
        });
    }

    /**
     * May be called off the UI thread, so it stores the upgrade details for showErrorMessage and
     * then switches to the UI thread to decide the next step. With no yellow dot it continues to
     * doLogin unless code is 502. A yellow dot without a popup continues too. A yellow dot with a
     * popup shows the upgrade dialog and does not log in.
     */
    @Override
    public void onValidateUser(int code, String customerId, String url, boolean forceUpgrade, String releaseNotes,
                               String newVersion, String downloadUrl, boolean requestOk, final ValidateUserParam param) {
        this.upgradeDescription = releaseNotes;
        this.newVersion = newVersion;
        this.downloadUrl = downloadUrl;
        AppLogger.debug(new StringBuilder("checked upgrade task info: mDes ").append(this.upgradeDescription)
                .append(" mNewVersion:").append(this.newVersion)
                .append(" downloadUrl:").append(downloadUrl).toString());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                HashMap<String, Boolean> promptFlags =
                        (HashMap<String, Boolean>) UpgradeDialog.buildPopupFlags(newVersion, forceUpgrade);
                // A missing key counts as false, so an empty flag map behaves as if no upgrade
                // applies.
                boolean showYellowDot = promptFlags.containsKey("ShowYellowDot") ?
                        promptFlags.get("ShowYellowDot") : false;
                boolean popupDlg = promptFlags.containsKey("PopupDlg") ?
                        promptFlags.get("PopupDlg") : false;
                if (showYellowDot) {
                    // Persisted for the sidebar marker and written on every result, so an earlier
                    // "1" is reset to "0" below when no marker applies.
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "1");
                    if (popupDlg) {
                        // 屏蔽超时Runnable
                        if (null != timeoutHandler) {
                            // The popup halts the login here, so the timeout armed by an earlier
                            // doLogin is cancelled and the button re-enabled for the user.
                            timeoutHandler.removeCallbacksAndMessages(null);
                            timeoutHandler = null;
                        }
                        setLoginButtonEnabled("upgradeDialog show", true);
                        Dialog dialog = PrefsUtil.createUpgradeDialog(BaseLoginActivity.this,
                                true, forceUpgrade, releaseNotes, newVersion, downloadUrl, null);
                        // While the activity is finishing, neither the dialog nor doLogin runs, so
                        // the flow ends without further action.
                        if (!isFinishing()) {
                            try {
                                dialog.show();
                            } catch (WindowManager.BadTokenException e) {
                                AppLogger.error(BaseLoginActivity.this.getString(
                                        R.string.upgrade_dialog_show_error,
                                        e.getMessage()));
                                // Showing failed, so the button goes back to its loading state and
                                // the login continues as if no popup were needed.
                                setLoginButtonEnabled("upgradeDialog show Exception", false);
                                doLogin(BaseLoginActivity.this, param);
                            }
                        }
                    } else {
                        doLogin(BaseLoginActivity.this, param);
                    }
                } else {
                    PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                    // 502 is only checked when no upgrade marker applies; ApiClient shows the
                    // error and doLogin is skipped.
                    if (code == 502) {
                        // 显示错误提示, 不继续后续流程
                        loginPresenter.handleGatewayError(customerId, url, BaseLoginActivity.this);
                    } else {
                        doLogin(BaseLoginActivity.this, param);
                    }
                }
            }
        });
    }

    /**
     * For both request codes, a RESULT_OK result carrying a known extra sets the logout flag and
     * clears the password; only 10001 also shows the returned "content" text as an error. Results
     * that are not RESULT_OK, or that lack these extras, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10001
                && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("content")) {
                PrefsUtil.setLogoutFlag(true);
                passwordInput.setText("");
                PromptDialogs.showErrorText(this, data.getStringExtra("content"));
            } else if (data != null && data.hasExtra("firstLoginSuccess")) {
                PrefsUtil.setLogoutFlag(true);
                passwordInput.setText("");
            }
        } else if (requestCode == 10006
                && resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra("firstLoginSuccess")) {
                PrefsUtil.setLogoutFlag(true);
                passwordInput.setText("");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AppLogger.debug("login onCreate");
        // An intent that only brought an existing task to the front finishes this new instance at
        // once; returning before any view lookup leaves the view fields null, and onDestroy
        // touches none of them.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            this.finish();
            return;
        }

        // Signs the cached session out on a background thread before the screen is built.
        if (getIntent().hasExtra("NeedSignOut")) {

            HashMap<String, String> cachedData = (HashMap<String, String>) PrefsUtil.getAuthInfo();

            String authUrl = "";
            String token = "";
            if (cachedData.containsKey("AUTHURL")) {
                authUrl = cachedData.get("AUTHURL");
            }
            if (cachedData.containsKey("TOKEN")) {
                token = cachedData.get("TOKEN");
            }
            // Missing keys leave empty strings, so this return fires only when the cache maps a
            // key to null; it ends onCreate with none of the setup below.
            if (null == authUrl || null == token) {
                return;
            }

            // Replaces the last path segment with signout, e.g. "a/b/auth" becomes "a/b/signout";
            // a URL without any slash is sent unchanged.
            int index = authUrl.lastIndexOf("/");
            if (index != -1) {
                authUrl = authUrl.substring(0, index) + "/signout";
            }
            PrefsUtil.setLogoutFlag(true);

            ApiClient loginPresenter = new ApiClient(BaseLoginActivity.this);
            // A separate ApiClient is built for the sign-out, apart from the loginPresenter field
            // assigned later.
            String clientUUID = PrefsUtil.getSerialNumber(loginPresenter.context);
            LogoutRequest logoutRequest = new LogoutRequest(loginPresenter,
                    authUrl, token, clientUUID);

            // The sign-out runs off the main thread, and onCreate continues without waiting for
            // it.
            new Thread(logoutRequest).start();
        }

        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        ImageView iview = findViewById(R.id.header_image);
        if (iview != null) {
            ViewGroup.LayoutParams layoutParams = iview.getLayoutParams();
            // The header is half the screen wide at a 235:39 aspect, e.g. 1080 px wide gives 540 x
            // 89 after integer division.
            layoutParams.width = displayMetrics.widthPixels / 2;
            layoutParams.height = layoutParams.width * 39 / 235;
            iview.requestLayout();
        }

        // A missing key counts as a first run, so the privacy screen opens and this activity
        // finishes without any of the setup below.
        String firstRunFlag = PrefsUtil.getString("FIRSTRUNNING", "1");

        if ("1".equals(firstRunFlag)) {
            Intent newIntent = new Intent();
            newIntent.setClass(getApplicationContext(), PrivacyActivity.class);
            startActivity(newIntent);
            finish();
        } else {
            instance = this;
            loginPresenter = new ApiClient(BaseLoginActivity.this);

            CustomApplication.init();

            // Fields reached through activity belong to the LoginActivity subclass, so the cast
            // must succeed for the rest of onCreate to run.
            LoginActivity activity = (LoginActivity) this;

            ///初始化设置界面逻辑
            this.customerIdInput = findViewById(R.id.customer_id);
            Drawable left;

           // The same feature flag picks both this field icon and the logo image below.
           if (FeatureFlags.enabled)
            {
               left = this.getResources().getDrawable(R.mipmap.appex);
            }
            else
            {
               left = this.getResources().getDrawable(R.mipmap.vsec);
            }


            // setCompoundDrawables draws nothing without bounds, so the icon's minimum size is set
            // as its bounds first.
            left.setBounds(0, 0, left.getMinimumWidth(), left.getMinimumHeight());
            customerIdInput.setCompoundDrawables(left, null, null, null);
            this.loginButton = findViewById(R.id.login);

            activity.usernameInput = findViewById(R.id.username);
            this.passwordInput = findViewById(R.id.password);
            this.usernameLoginButton = findViewById(R.id.username_login);
            activity.clearPwdButton = findViewById(R.id.customer_clear);

            activity.logoView = findViewById(R.id.logo_view);
            if (FeatureFlags.enabled)
            {
                activity.logoView.setImageResource(R.mipmap.appex);
            }
            else
            {
                activity.logoView.setImageResource(R.mipmap.vsec);
            }

            activity.titleView = findViewById(R.id.title_hint);
            this.forgetPasswordView = findViewById(R.id.forget_password);
            this.rememberCheckBox = findViewById(R.id.remember_password);
            this.autoLoginCheckBox = findViewById(R.id.auto_login);

            this.formLayout =  findViewById(R.id.form);
            activity.passwordLayout = findViewById(R.id.password_layout);
            activity.ssoDingLayout = findViewById(R.id.login_extra_layout);
            this.dingLayout = findViewById(R.id.ding_layout);
            this.ssoLayout = findViewById(R.id.login_sso_layout);
            activity.accountHintView = findViewById(R.id.account_hint);
            activity.switchUiView = findViewById(R.id.switch_ui_text);
            activity.customerLayout = findViewById(R.id.customer_layout);
            activity.usernameLayout = findViewById(R.id.username_layout);

            this.loadingLayout = findViewById(R.id.loading_layout);
            this.loadingImage = findViewById(R.id.loading_img);

            DisplayMetrics metrics = this.getResources().getDisplayMetrics();

            AppLogger.debug(new StringBuilder("displayMetrics.widthPixels:").append(metrics.widthPixels).toString());
            AppLogger.debug("displayMetrics.heightPixels:" + metrics.heightPixels);

            //処理展示面積不足
            if (metrics.heightPixels <= 480) {
                this.customerIdInput.setPadding(0, 0, 0, 5);
                activity.usernameInput.setPadding(0, 0, 0, 5);
                this.passwordInput.setPadding(0, 0, 0, 5);

                LinearLayout.LayoutParams customerIdParams = (LinearLayout.LayoutParams) customerIdInput.getLayoutParams();
                customerIdParams.setMargins(0, 0, 0, 0);
                LinearLayout.LayoutParams usernameParams = (LinearLayout.LayoutParams) activity.usernameInput.getLayoutParams();
                usernameParams.setMargins(0, 0, 0, 0);
                LinearLayout.LayoutParams passwordParams = (LinearLayout.LayoutParams) passwordInput.getLayoutParams();
                passwordParams.setMargins(0, 0, 0, 5);
            }

            // Both rows take three quarters of the width, e.g. 1080 px gives 810 px; requestLayout
            // makes the changed params take effect.
            activity.usernameLayout.getLayoutParams().width = metrics.widthPixels * 3 / 4;
            activity.customerLayout.getLayoutParams().width = metrics.widthPixels * 3 / 4;
            this.customerIdInput.requestLayout();
            activity.usernameInput.requestLayout();
            this.passwordInput.requestLayout();
            activity.usernameLayout.requestLayout();
            activity.customerLayout.requestLayout();

            // Stays true only when the intent carries none of InvalidToken, ChangePass or
            // OrchForceLogout; it gates the asset copy below, so returns to this screen for those
            // reasons skip it.
            boolean isFirstRetry = true;
            if (getIntent().hasExtra("InvalidToken")) {
                isFirstRetry = false;
                PromptDialogs.showError(this, R.string.login_token_invalid);
            }
            if (getIntent().hasExtra("ChangePass")) {
                isFirstRetry = false;
            }
            if (getIntent().hasExtra("OrchForceLogout")) {
                isFirstRetry = false;
            }


            TextView versionView = (TextView) findViewById(R.id.client_version_view);

            if (versionView != null) {
                String appVersion = PrefsUtil.getVersionName(getApplicationContext());
                versionView.setText(this.getString(R.string.version_hint, appVersion));
            }

            // The log file is trimmed before AppLogger is initialised with the application
            // context.
            AppLogger.trimLogFile();
            AppLogger.init(getApplicationContext());

            String policyFlag = PrefsUtil.getString("ACCEPTPOLICY", "0");
            if ("1".equals(policyFlag)) {
                AppLogger.info(this.getString(R.string.accept_policy));
            }

            HashMap<String, String> cachedData = (HashMap<String, String>) PrefsUtil.getAuthInfo();
            String customerId = "";
            String customerIdContent = "";
            if (cachedData.containsKey("CUSTOMERID")) {
                customerId = cachedData.get("CUSTOMERID");
            }
            if (cachedData.containsKey("CUSTOMERIDSTR")) {
                customerIdContent = cachedData.get("CUSTOMERIDSTR");
            }
            // 没有缓存的customer_id_str时使用customer_id
            if (customerIdContent.isEmpty() && !customerId.isEmpty()) {
                PrefsUtil.putString("CUSTOMERIDSTR", customerId);
                customerIdContent = customerId;
            }
            this.customerIdInput.setText(customerIdContent);
            // The title shows the ID as shortened by PrefsUtil.truncate with a limit of 24.
            String customerIdDisplay = PrefsUtil.truncate(customerIdContent, 24);
            activity.titleView.setText(customerIdDisplay);

            // Copies the three asset files and makes a directory named 0 in the files dir; a
            // failed mkdir is logged and does not stop onCreate.
            if (isFirstRetry) {
                // 从assets拷贝dp，engine.conf，dispatch文件
                copyAssetFile("dp");
                copyAssetFile("engine.conf");
                copyAssetFile("dispatch");
                File rx = new File(getFilesDir().getAbsolutePath() + "/" + 0);
                try {
                    if (!rx.exists()) {
                        rx.mkdir();
                    }
                } catch (Exception e) {
                    AppLogger.error(this.getString(R.string.login_engine_mkdir_error) + e.getMessage());
                }
            }

            if (getIntent().hasExtra("IsManual")) {
                isManual = getIntent().getBooleanExtra("IsManual", false);
            }

            activity.outerAuth = PrefsUtil.isThirdPartyLogin();

            ///根据缓存的登录信息，确定当前需要展示的UI风格
            if (getIntent().hasExtra("UIStyle")) {
                int style = getIntent().getIntExtra("UIStyle", 0);
                uiStyle = LoginUIStyle.fromValue(style);
            } else {
                if (activity.outerAuth) {
                    uiStyle = LoginUIStyle.CUSTOMER_UI;
                } else {
                    if (TextUtils.isEmpty(customerId)) {
                        uiStyle = LoginUIStyle.CUSTOMER_UI;
                    } else {
                        uiStyle = LoginUIStyle.USERNAME_UI;
                    }
                }
                if (uiStyle == LoginUIStyle.CUSTOMER_UI) {
                    // Clearing METHOD_STR here means the read below finds it empty, so the
                    // customer UI starts without a restored auth method.
                    PrefsUtil.putString("METHOD_STR", "");
                } else if (uiStyle == LoginUIStyle.USERNAME_UI) {
                    String usernameCache = "";
                    String passwordCache = "";
                    if (cachedData.containsKey("USERNAME")) {
                        usernameCache = cachedData.get("USERNAME");
                    }
                    if (cachedData.containsKey("PASSWORD")) {
                        passwordCache = cachedData.get("PASSWORD");
                    }

                    // The username UI is prefilled from the cache, with empty strings when
                    // USERNAME or PASSWORD is missing.
                    activity.usernameInput.setText(usernameCache);
                    this.passwordInput.setText(passwordCache);
                }
            }

            // Intent values only fill fields the cache left empty, so a cached customer ID or
            // username takes priority.
            if (getIntent().hasExtra("customerId") && this.customerIdInput.getText().toString().length() == 0) {
                String cusomerIdText = getIntent().getStringExtra("customerId");
                this.customerIdInput.setText(cusomerIdText);
                String displayCustomerId = PrefsUtil.truncate(cusomerIdText, 24);
                activity.titleView.setText(displayCustomerId);
            }

            if (getIntent().hasExtra("username") && activity.usernameInput.getText().toString().length() == 0) {
                String usernameText = getIntent().getStringExtra("username");
                activity.usernameInput.setText(usernameText);
            }

            ///恢复登出前缓存的认证方式
            String methodStr = PrefsUtil.getString("METHOD_STR", "");


            AppLogger.debug("---login cache methodStr:" + methodStr);

            AuthMethod authMehtod = null;
            // An empty METHOD_STR leaves authMehtod null; a parsed method also replaces
            // authConfigs for the layout.
            if (false == TextUtils.isEmpty(methodStr)) {
                authMehtod = GsonHolder.getGson().fromJson(methodStr, AuthMethod.class);
                if (authMehtod != null) {
                    //logoutからlogin画面に戻る場合、UI表示用データを更新
                    this.authConfigs = authMehtod.getAuthConfigs();
                    AppLogger.debug(new StringBuilder("---logout from home authConfigs:").append(this.authConfigs).toString());
                }
            }

            // Called even when authMehtod is null, e.g. in the customer UI after METHOD_STR was
            // cleared above.
            activity.switchLoginUIStyle(authMehtod);

            ///传入密码时自动登录
            boolean privacyReturn = getIntent().hasExtra("privacyReturn") ? true : false;
            // A password extra fills an empty password field and requests an automatic login;
            // otherwise autoLogin still runs, with false. Both calls pass whether the intent
            // carries privacyReturn.
            if (getIntent().hasExtra("password") && this.passwordInput.getText().toString().length() == 0) {
                String passwordText = getIntent().getStringExtra("password");
                this.passwordInput.setText(passwordText);
                activity.autoLogin(true, privacyReturn);
            } else {
                activity.autoLogin(false, privacyReturn);
            }

            //UIスタイル切り替え処理
            activity.switchUiView.setOnClickListener(new LoginHidePanelClickListener(activity));

            activity.accountHintView.setOnClickListener(new LoginShowPanelClickListener(activity));

            //login button of username panel
            this.usernameLoginButton.setOnClickListener(new LoginClickListener(activity));

            //登录逻辑
            this.loginButton.setOnClickListener(new ContinueLoginListener(activity));
            this.dingLayout.setOnClickListener(new DingLoginClickListener(activity));
            this.ssoLayout.setOnClickListener(new SsoLoginClickListener(activity));

            //清除customerid和相关按钮点击绑定
            activity.clearPwdButton.setOnClickListener(new CustomerUiClickListener(activity));
            this.forgetPasswordView.setOnClickListener(new LoginVerifyClickListener(activity));
            this.customerIdInput.addTextChangedListener(new LoginFieldWatcher(activity));

            activity.usernameInput.addTextChangedListener(new LoginUsernameTextWatcher(activity));
            this.passwordInput.addTextChangedListener(new LoginPasswordTextWatcher(activity));
        }
    }


    @Override
    public void onDestroy() {
        // Clears the static reference and cancels any pending login timeout so
        // LoginTimeoutRunnable does not run after destruction; the version dialog is dismissed so
        // its window does not outlive the activity.
        instance = null;
        if (null != timeoutHandler) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (this.lowVersionDialog != null) {
            this.lowVersionDialog.dismiss();
            this.lowVersionDialog = null;
        }
        super.onDestroy();
        AppLogger.debug("login onDestroy");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.debug("login retrun:onNewIntent");
        if (intent != null) {
            Uri uri = intent.getData();
            // Only URI intents arriving while ssoPending is set count as SSO returns; any other
            // intent falls through to the Ding check.
            if ((uri != null) && ssoPending) {
                AppLogger.debug("Received result from sso-browser");
                ssoPending = false;

                String scheme = uri.getScheme();
                // With the feature flag on, the scheme must equal a fixed package string;
                // otherwise it must equal this app's package name. Any other scheme is only
                // logged, and ssoPending stays false.
                String packageName = FeatureFlags.enabled ? "com.dalraria" : getPackageName();

                // only the registered packagename is handled.
                if (scheme != null && scheme.equals(packageName)) {
                    String customerId = PrefsUtil.getString("CUSTOMERID", "");

                    AppLogger.debug("begin ssoNotifyOrchAuth");
                    // The spinner follows the current layout: the button in the customer UI, the
                    // full loading overlay otherwise.
                    if (this.uiStyle == LoginUIStyle.CUSTOMER_UI) {
                        this.loginButton.startLoading();
                    } else {
                        this.showLoading(true);
                    }

                    // The full callback URI is handed to OAuthCallbackTask on a new thread.
                    new Thread(new OAuthCallbackTask(loginPresenter, this, customerId, uri.toString())).start();
                } else {
                    AppLogger.debug("scheme no equals packname");
                }
            } else if (intent.hasExtra("DingLoginState")) {
                int dingLoginState = intent.getIntExtra("DingLoginState", 0);
                AppLogger.debug("Received result from dingding-browser dingLoginState:" + dingLoginState);
                // State 1 continues the login with the returned auth code, state 0 shows a failure
                // message, and any other value is ignored.
                if (dingLoginState == 1) {
                    String authCode = intent.getStringExtra("AuthCode");

                    AuthConfigsDto dingAuthDto = CustomApplication.selectedAuthConfig;
                    AppLogger.debug("dingAuthDto:" + dingAuthDto);
                    // Without a selected auth config in CustomApplication, a successful result is
                    // dropped without any message.
                    if (dingAuthDto != null) {
                        dingAuthDto.setAuthCode(authCode);

                        LoginActivity activity = (LoginActivity) this;
                        String customerId = StringUtils.getTrimmedText(this.customerIdInput);
                        String token = PrefsUtil.getString("TOKEN", "");
                        if (this.uiStyle == LoginUIStyle.CUSTOMER_UI) {
                            this.loginButton.startLoading();
                        } else {
                            this.showLoading(true);
                        }
                        // uiStyle switches to DINGDING only after the spinner was chosen from the
                        // previous style.
                        this.uiStyle = LoginUIStyle.DINGDING;

                        activity.login(customerId, "", "",
                                null, token, dingAuthDto);
                    }
                } else if (dingLoginState == 0) {
                    String dingState = intent.getStringExtra("state");
                    String dingError = intent.getStringExtra("error");
                    AppLogger.debug("login-ding login fail. state:" +
                            dingState + " error:" + dingError);
                    PromptDialogs.showErrorText(this, getString(R.string.ding_login_failure));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.debug("login onResume");
        inForeground = true;
        // Rebuilds a still-pending SMS dialog. The old dialog's state is collected before it is
        // dismissed, and a new one is created with the same phone, account, URL, password, token
        // and auto-login values, then refilled with the entered code.
        if (this.smsDialogPending && this.smsDialog != null) {
            //before dismiss
            smsParam = this.smsDialog.collectParam();
            this.smsDialog.dismiss();

            //再作成
            this.smsDialog = new SmsVerifyDialog(
                    this,
                    smsParam.getPhoneNumer(),
                    smsParam.getCustomerId(),
                    smsParam.getUsername(),
                    smsParam.getUrl(),
                    smsParam.getPassword(),
                    smsParam.getMiddleToken(),
                    false,
                    smsParam.getAutoLogin());

            //画面入力前状態に設定
            this.smsDialog.codeView.setEditContent(smsParam.getValidate());

            //再表示
            long waitSecond = smsParam.getWaitSecond();
            // -1 marks no running countdown. Any other value blocks the send button and starts a
            // countdown of the remaining seconds that ticks each second, e.g. 45 becomes 45000 ms.
            if (waitSecond != -1L) {
                this.smsDialog.sendButton.setClickable(false);
                this.smsDialog.sendButton.setTextColor(Color.GRAY);
                (this.smsDialog.resendTimer = this.smsDialog.new ResendCountDown(1000L * waitSecond, 1000L)).start();
            }

            this.smsDialog.show();

            // The window width is set to 80% of the screen after show, unlike showErrorDialog,
            // which sizes before show.
            Window dialogWindow = this.smsDialog.getWindow();
            if (dialogWindow != null) {
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                DisplayMetrics d = getResources().getDisplayMetrics();
                lp.width = (int) (d.widthPixels * 0.8);
                dialogWindow.setAttributes(lp);
                dialogWindow.setGravity(Gravity.CENTER);
            }

            // Cancelling goes straight to the main activity matching the feature flag and finishes
            // this one.
            smsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //不要返回login画面，直接主页面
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

            //常にlatest valueをParamに格納
            smsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SmsVerifyDialog smsVerifyDialog = (SmsVerifyDialog) dialog;
                    smsParam = smsVerifyDialog.collectParam();
                    // Only a normal close marks verification done. Any other dismiss keeps
                    // smsDialogPending set, with the latest inputs in smsParam; smsDialog is
                    // nulled in every case.
                    if (smsParam.isClosedNormal()) {
                        //処理が完了、使用済み
                        smsDialogPending = false;
                    }
                    smsDialog = null;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        AppLogger.debug("login onStop");
        // Clears the inherited flag that onResume sets to true.
        inForeground = false;
    }

    /**
     * Shows a confirm/cancel dialog on the UI thread. On confirm, a forced upgrade dialog is
     * offered using the details stored by onValidateUser; cancelling does nothing further.
     */
    @Override
    public void showErrorMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lowVersionDialog = new ConfirmCancelDialog(BaseLoginActivity.this, message);
                try {
                    lowVersionDialog.show();
                } catch (WindowManager.BadTokenException e) {
                    AppLogger.error(BaseLoginActivity.this.getString(R.string.version_verify_error) + e.getMessage());
                }
                lowVersionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ConfirmCancelDialog d = (ConfirmCancelDialog) dialog;
                        if (d.confirmed) {
                            if (!isFinishing()) {
                                try {
                                    // A non-null newVersion means a validation result was
                                    // received; the dialog below is built with forceUpgrade true.
                                    if (newVersion != null) {
                                        AppLogger.debug("low version upgrade task info: mDes " +
                                                upgradeDescription + " mNewVersion:" + newVersion + " downloadUrl:" + downloadUrl);
                                        Dialog upgradeDialog = PrefsUtil.createUpgradeDialog(BaseLoginActivity.this, true, true,
                                                upgradeDescription, newVersion, downloadUrl, null);
                                        if (!isFinishing()) {
                                            try {
                                                upgradeDialog.show();
                                            } catch (WindowManager.BadTokenException e) {
                                                AppLogger.error(BaseLoginActivity.this.getString(R.string.upgrade_dialog_show_error,
                                                        e.getMessage()));
                                            }
                                        }
                                    } else {
                                        PromptDialogs.showError(
                                                BaseLoginActivity.this,
                                                R.string.version_not_recognized);
                                    }
                                } catch (WindowManager.BadTokenException e) {
                                    AppLogger.error(BaseLoginActivity.this.getString(R.string.upgrade_dialog_show_error,
                                            e.getMessage()));
                                }

                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setForgetPasswordEnabled(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    forgetPasswordEnabled = true;
                } else {
                    forgetPasswordEnabled = false;
                }
                // 忘记密码按钮是否显示
                if (forgetPasswordEnabled) {
                    forgetPasswordView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the link's space in the layout, so the form does not shift
                    // when it is hidden.
                    forgetPasswordView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }


    @Override
    public void onCheckFailed() {
        // A failed check unlocks the buttons so the user can retry.
        setLoginButtonEnabled("onCheckFailed", true);
    }

    /**
     * fromCtl only labels the log line. true stops both button spinners, hides the overlay and
     * unselects the SSO row. false starts only the spinner of the button for the current style and
     * never shows the overlay.
     */
    public void setLoginButtonEnabled(String fromCtl, boolean enableFlag) {
        AppLogger.debug("调用了-EnableBtn" + " fromCtl:" + fromCtl + "  isEnable:" + enableFlag);
        if (enableFlag) {
            this.loginButton.stopLoading();
            this.usernameLoginButton.stopLoading();
            this.showLoading(false);
            this.ssoLayout.setSelected(false);
        } else {
            if (this.uiStyle == LoginUIStyle.CUSTOMER_UI) {
                this.loginButton.startLoading();
            } else {
                this.usernameLoginButton.startLoading();
            }
        }
    }

    /**
     * Stops only the spin; the overlay stays visible until showLoading(false).
     */
    public void stopLoadingAnimation() {
        this.loadingImage.clearAnimation();
    }

    /**
     * 将assets中的文件复制至应用的files目录中
     *
     * @param fileName copy file name
     */
    public void copyAssetFile(String fileName) {
        // The target file is created and marked executable only when it does not exist yet, but
        // its contents are rewritten from the asset on every call.
        File file = new File(getFilesDir().getAbsolutePath() + "/" + fileName);
        try {
            if (!file.exists()) {
                if (file.createNewFile()) {
                    if (!file.setExecutable(true)) {
                        AppLogger.error(this.getString(R.string.login_engine_create_error) + fileName);
                    }
                }
            }

            //获取文件的输出流
            FileOutputStream out = new FileOutputStream(file);

            //通过AssetManager获取assets中的文件
            InputStream oInput;
            oInput = getAssets().open(fileName);

            //複写在assets中的文件至files目录中
            byte[] tempbyte = new byte[1000000];
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1,000,000
            // bytes is written as it is read.
            int i = oInput.read(tempbyte);
            while (i > 0) {
                out.write(tempbyte, 0, i);
                i = oInput.read(tempbyte);
            }

            out.flush();
            oInput.close();
            out.close();

            // The name is tested for dp before engine, so engine.conf logs the engine message and
            // dispatch logs neither.
            if (fileName.contains("dp")) {
                AppLogger.info(this.getString(R.string.login_extract_dp_success));
            } else if (fileName.contains("engine")) {
                AppLogger.info(this.getString(R.string.login_extract_engine_success));
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is logged and not rethrown, so onCreate goes
            // on with the next file.
            AppLogger.error(this.getString(R.string.login_copy_asset_error) + e.getMessage());
        }
    }
}
