/*
 * Shows the screen for binding a time-based one-time-password authenticator. The key and the login
 * state arrive as intent extras in onCreate. From there the user can copy them to the clipboard or
 * show them as an otpauth QR code, and the next button hands them on to OtpCodeVerify. The public
 * string fields hold that state, and the click listeners read them only when tapped, so the values
 * filled in later in onCreate are the ones used. When the verify screen returns RESULT_OK with the
 * expected extras, its result is passed back to this activity's caller and the activity closes.
 */
package com.dalraria;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.CloseDialog;
import app.ui.QrCodeDialog;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.common.PrefsUtil;

import java.util.regex.Pattern;

public class OtpActivity extends AppCompatActivity {

    /**
     * Session values copied from intent extras in onCreate; the empty-string defaults mean an
     * absent extra leaves a value the isEmpty check at the end of onCreate can test.
     */
    public String otpKey = "";
    public String otpMiddleToken = "";
    public String autoLogin = "";
    public String autoLoginOut = "";
    public String userName = "";
    public String customerId = "";
    public String password = "";
    public String serverUrl = "";
    public String identityProvider = "";

    /**
     * Request code that ties the startActivityForResult call in the next button to the check in
     * onActivityResult.
     */
    private static final int OTP_VERIFY_REQUEST = 10002;

    // showOtpUriDialog 方法中对 otpauth 协议 URI 进行格式化
    public static void showOtpUriDialog(final OtpActivity context) {
        // Builds the otpauth URI from the URL-encoded user name, the OTP key and an issuer made of
        // the app name, an underscore and a customer label, then shows it as a QR code dialog at
        // 85% of the screen width.
        String otpIssuer = context.getString(R.string.app_name);
        String OtpAccount = Uri.encode(context.userName, "UTF-8");
        String customerIdStr = PrefsUtil.getString("CUSTOMERIDSTR", "");
        String customerName = customerIdStr;
        // A stored customer ID made only of digits, with an optional leading sign, is used as it
        // is; anything else is shortened by weighted length and URL-encoded. The pattern also
        // matches an empty string, so an empty ID skips this block and the label stays empty.
        if (!Pattern.compile("^[-+]?[\\d]*$").matcher(customerIdStr).matches()) {
            if (customerIdStr != null && !customerIdStr.isEmpty()) {
                int tokenSum = 0;
                // Example: 30 ASCII letters followed by a CJK character sum to 30, then 39 at
                // index 30, so the label becomes the first 30 letters plus "..."; the character
                // that pushes the sum past 36 is itself dropped.
                for (int i = 0; i < customerIdStr.length(); i++) {
                    char ch = customerIdStr.charAt(i);
                    //英文字母和数字算1个，其他ASCII字符算3个，其余字符算9个，超过36则截断
                    if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
                        tokenSum += 1;
                    } else if (ch > 0 && ch < 255) {
                        tokenSum += 3;
                    } else {
                        tokenSum += 9;
                    }
                    if (tokenSum > 36) {
                        customerName = customerIdStr.substring(0, i) + "...";
                        break;
                    }
                }
            }
            // Encoding runs after truncation, so the kept characters and the "..." are escaped
            // together and the cut never splits an escape sequence.
            customerName = Uri.encode(customerName, "UTF-8");

        }

        String otpuri = String.format("otpauth://totp/%s?secret=%s&issuer=%s_%s",
                OtpAccount, context.otpKey, otpIssuer, customerName);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The QR size passed in matches the window width set below, for example 918 px on a
        // 1080-px-wide screen.
        Dialog dialog = new QrCodeDialog(context, otpuri, (int) (dm.widthPixels * 0.85));
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = (int) (dm.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
        // Showing a dialog over a finishing or destroyed activity raises BadTokenException. The
        // isFinishing check skips the common case, and the catch logs any other case instead of
        // crashing.
        if (!context.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(context.getString(R.string.sb_error, e.getMessage()));
            }
        }

    }

    public static void showHelpDialog(final OtpActivity context) {
        // Same 85%-width centered window and guarded show as the QR dialog, used for the binding
        // help.
        Dialog dialog = new CloseDialog(context);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            lp.width = (int) (dm.widthPixels * 0.85);
            dialogWindow.setGravity(Gravity.CENTER);
            dialogWindow.setAttributes(lp);
        }
        if (!context.isFinishing()) {
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(context.getString(R.string.sb_error, e.getMessage()));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful verify that carries a content or firstLoginSuccess extra ends this
        // screen, forwarding the same Intent as this activity's result; a cancel or any other
        // result leaves the user on the binding page.
        if (requestCode == OTP_VERIFY_REQUEST && resultCode == RESULT_OK) {
            if (data != null && (data.hasExtra("content") || data.hasExtra("firstLoginSuccess"))) {
                    setResult(RESULT_OK, data);
                    finish();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_android);//标题栏
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        final TextView qr_title = (TextView) findViewById(R.id.qr_title);
        final LinearLayout bg = (LinearLayout) findViewById(R.id.bg);
        final Button nextBtn = (Button) findViewById(R.id.next_btn);
        TextView bind_help = (TextView) findViewById(R.id.tv_bind_help);
        TextView copy_user = (TextView) findViewById(R.id.tv_copy_user);
        TextView copy_otpkey = (TextView) findViewById(R.id.tv_copy_otpkey);
        TextView scan_otpkey = (TextView) findViewById(R.id.tv_scan_otpkey);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // The card, title and button take three quarters of the screen width, with the button at a
        // 310:47 aspect. On a 1080-px screen that is 810 px wide and 810*47/310 = 122 px high
        // after integer division. requestLayout makes the edited params take effect.
        bg.getLayoutParams().width = displayMetrics.widthPixels * 3 / 4;
        nextBtn.getLayoutParams().width = displayMetrics.widthPixels * 3 / 4;
        nextBtn.getLayoutParams().height = nextBtn.getLayoutParams().width * 47 / 310;

        qr_title.getLayoutParams().width = displayMetrics.widthPixels * 3 / 4;

        qr_title.requestLayout();
        bg.requestLayout();
        nextBtn.requestLayout();

        //绑定页面下一步
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the full login state on to the code-verify screen; hiddenLostPhone is
                // always true when the screen is opened from here.
                Intent intent = new Intent();
                intent.putExtra("autoLogin", autoLogin);
                intent.putExtra("autoLoginOut", autoLoginOut);
                intent.putExtra("otpMiddleToken", otpMiddleToken);
                intent.putExtra("hiddenLostPhone", true);
                intent.putExtra("user", userName);
                intent.putExtra("password", password);
                intent.putExtra("url", serverUrl);
                intent.putExtra("customerId", customerId);
                intent.putExtra("identityProvider", identityProvider);
                intent.setClass(getApplicationContext(), OtpCodeVerify.class);
                startActivityForResult(intent, OTP_VERIFY_REQUEST);
            }
        });


        bind_help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹窗
                showHelpDialog(OtpActivity.this);
            }
        });


        copy_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getSystemService can return null; in that case nothing is copied and no success
                // toast appears.
                ClipboardManager cip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cip != null) {
                    ClipData mClipData = ClipData.newPlainText("Label", userName);
                    cip.setPrimaryClip(mClipData);
                    PromptDialogs.showSuccess(OtpActivity.this, R.string.sb_toast_copy_success);
                }
            }
        });

        copy_otpkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (cip != null) {
                    ClipData mClipData = ClipData.newPlainText("Label", otpKey);
                    cip.setPrimaryClip(mClipData);
                    PromptDialogs.showSuccess(OtpActivity.this, R.string.sb_toast_copy_success);
                }
            }
        });

        scan_otpkey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹窗
                showOtpUriDialog(OtpActivity.this);
            }
        });

        // Extras are read after the listeners are installed; that order works because each
        // listener reads the fields only when clicked. An absent extra leaves the field at its
        // empty default.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("otpkey"))
                otpKey = intent.getStringExtra("otpkey");
            if (intent.hasExtra("otpMiddleToken"))
                otpMiddleToken = intent.getStringExtra("otpMiddleToken");
            if (intent.hasExtra("autoLogin"))
                autoLogin = intent.getStringExtra("autoLogin");
            if (intent.hasExtra("autoLoginOut"))
                autoLoginOut = intent.getStringExtra("autoLoginOut");
            if (intent.hasExtra("user"))
                userName = intent.getStringExtra("user");
            if (intent.hasExtra("password"))
                password = intent.getStringExtra("password");
            if (intent.hasExtra("customerId"))
                customerId = intent.getStringExtra("customerId");
            if (intent.hasExtra("url"))
                serverUrl = intent.getStringExtra("url");
            if (intent.hasExtra("identityProvider"))
                identityProvider = intent.getStringExtra("identityProvider");
            // A true reset flag means this screen follows an OTP reset, so a success prompt is
            // shown on arrival.
            if (intent.hasExtra("reset") && intent.getBooleanExtra("reset", false)) {
                PromptDialogs.showSuccess(this, R.string.sb_reset_otp_success);
            }
        }

        // Any missing required value shows an error, but the screen stays open; customerId,
        // password, autoLoginOut and identityProvider are allowed to be empty.
        if (otpKey.isEmpty() ||
                otpMiddleToken.isEmpty() ||
                autoLogin.isEmpty() ||
                userName.isEmpty() ||
                serverUrl.isEmpty()) {
            PromptDialogs.showError(this, R.string.sb_error_openfailed);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes the screen. Every item, up arrow or not, is reported as
        // handled by returning true.
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }
}
