/*
 * Shows a logout notice in a popup over the current activity, then starts a main activity with a
 * forced-logout extra once that popup is dismissed. It shares the base activity's popupDialog
 * field: a popup already showing there is closed and the field is replaced. The message depends on
 * dialogType. When the popup cannot be shown, the same logout listener is called directly, so the
 * logout happens either way.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import app.auth.AppLogger;
import app.common.PrefsUtil;
import com.dalraria.AppexMainActivity;
import com.dalraria.BaseMainActivity;
import com.dalraria.MainActivity;
import com.dalraria.R;

public class ForceLogoutRunnable implements Runnable {
    public final BaseMainActivity baseActivity;
    //dialogType 1: force logout,  2: token expired
    public final int dialogType;
    public final Activity currentActivity;

    public ForceLogoutRunnable(BaseMainActivity baseActivity, int dialogType, Activity currentActivity) {
        this.baseActivity = baseActivity;
        this.dialogType = dialogType;
        this.currentActivity = currentActivity;
    }

    @Override
    public void run() {
        // Only one popup is kept on the base activity, so a visible old one is closed before the
        // field is overwritten.
        if (baseActivity.popupDialog != null && baseActivity.popupDialog.isShowing()) {
            baseActivity.popupDialog.dismiss();
        }

        // Any dialogType other than 1 or 2 leaves this empty, so the popup shows no text.
        String showValue = "";
        if (dialogType == 1) {
            String username;
            // Third-party logins name the user by the stored third-party account, others by the
            // stored username.
            if (PrefsUtil.isThirdPartyLogin()) {
                username = PrefsUtil.getString("THIRD_PARTY_USER", "");
            } else {
                username = PrefsUtil.getString("USERNAME", "");
            }
            showValue = baseActivity.getResources().getString(R.string.force_logout, username);
        } else if (dialogType == 2) {
            showValue = baseActivity.getResources().getString(R.string.token_expired);
        }

        baseActivity.popupDialog = new PopupMessageDialog(currentActivity, showValue);
        Window window = baseActivity.popupDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // The popup is 85% of the screen width with a 5:3 shape, e.g. 1080 px gives 918 x 550
            // px after int truncation.
            lp.width = (int)(baseActivity.getResources().getDisplayMetrics().widthPixels * 0.85);
            lp.height = lp.width * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }
        // A finishing activity is skipped and BadTokenException is caught; either way the popup
        // stays hidden, and the check at the end logs out at once.
        if (!currentActivity.isFinishing()) {
            try {
                baseActivity.popupDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(baseActivity.getString(R.string.java_information) + e.getMessage());
            }
        }

        DialogInterface.OnDismissListener logout = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppLogger.info(baseActivity.getString(R.string.auth_logout_login));
                Intent intent = new Intent();
                if (FeatureFlags.enabled) {
                    intent.setClass(baseActivity.getApplicationContext(), AppexMainActivity.class);
                } else {
                    intent.setClass(baseActivity.getApplicationContext(), MainActivity.class);
                }
                intent.putExtra("OrchForceLogout", "1");
                baseActivity.startActivity(intent);

                // The base activity is finished only when the popup sat on some other activity; if
                // currentActivity is a BaseMainActivity, baseActivity stays open.
                if (!(currentActivity instanceof BaseMainActivity)) {
                    baseActivity.finish();
                }
            }
        };
        // The listener is attached after show() but still fires on the later dismissal, and the
        // check below reuses it.
        baseActivity.popupDialog.setOnDismissListener(logout);
        if (!baseActivity.popupDialog.isShowing()) {
            // the dialog could not show: log out without it
            logout.onDismiss(baseActivity.popupDialog);
        }
    }
}
