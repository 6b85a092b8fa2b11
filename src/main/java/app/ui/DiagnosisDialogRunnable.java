/*
 * Shows the diagnostic result dialog for the ping and upload outcome, unless the same BaseActivity
 * already has its progress or popup dialog on screen. The new dialog is stored in
 * baseActivity.alertDialog. Before showing, it is sized to 85% of the screen width and centred.
 * Any exception from sizing or showing is logged rather than thrown, so a failed show leaves only
 * a log line.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.dalraria.BaseActivity;

import app.auth.AppLogger;
import app.util.StringUtils;

public class DiagnosisDialogRunnable implements Runnable {

    public final BaseActivity baseActivity;
    public final Activity activity;
    public final boolean pingPassed;
    public final boolean uploaded;

    public DiagnosisDialogRunnable(BaseActivity baseActivity, Activity activity, boolean pingPassed, boolean uploaded) {
        this.baseActivity = baseActivity;
        this.activity = activity;
        this.pingPassed = pingPassed;
        this.uploaded = uploaded;
    }

    @Override
    public void run() {
        // Each of these checks returns early, so the result dialog never appears on top of a
        // dialog that is already visible.
        Dialog progressDialog = baseActivity.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            AppLogger.debug("The diagnostic results are not displayed because there is a password reset dialog");
            return;
        }

        Dialog popupDialog = baseActivity.popupDialog;
        if (popupDialog != null && popupDialog.isShowing()) {
            AppLogger.debug("The diagnostic results are not displayed because there is a force offline dialog");
            return;
        }

        baseActivity.alertDialog = new CheckStatusDialog(activity, pingPassed, uploaded);
        try {
            Window window = baseActivity.alertDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // On a display 1080 pixels wide, 1080 * 0.85 = 918.0, which is cast to 918; the
                // cast drops any fraction.
                int width = (int) (baseActivity.getResources().getDisplayMetrics().widthPixels * 0.85);
                lp.width = width;
                window.setAttributes(lp);
                window.setGravity(Gravity.CENTER);
            }

            if (baseActivity.alertDialog != null) {
                baseActivity.alertDialog.show();
            }
        } catch (Exception e) {
            AppLogger.error(StringUtils.newStringBuilder("Diagnosis dialog: ").append(e.getMessage()).toString());
        }
    }
}
