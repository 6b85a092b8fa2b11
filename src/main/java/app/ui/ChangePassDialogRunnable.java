/*
 * Replaces the activity's shared progressDialog with a MessageDialog, sizes and centres it, and
 * shows it while the dialog's host activity is still alive. When that dialog is dismissed, it
 * opens the main screen with a "ChangePass" extra. The progressDialog field on the
 * BaseMainActivity is state shared with the rest of the activity, so any dialog already held there
 * is closed before the field is overwritten.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.dalraria.AppexMainActivity;
import com.dalraria.BaseMainActivity;
import com.dalraria.MainActivity;
import com.dalraria.R;

import app.auth.AppLogger;

public class ChangePassDialogRunnable implements Runnable {

    public final BaseMainActivity activity;
    public final Activity dialogActivity;

    public ChangePassDialogRunnable(BaseMainActivity activity, Activity dialogActivity) {
        this.activity = activity;
        this.dialogActivity = dialogActivity;
    }

    @Override
    public void run() {
        // Close a dialog that is still showing before its reference is replaced; otherwise it
        // would stay on screen with nothing left to dismiss it.
        Dialog progressDialog = activity.progressDialog;
        if (progressDialog != null && progressDialog.isShowing()) {
            activity.progressDialog.dismiss();
        }

        activity.progressDialog = new MessageDialog(dialogActivity, R.string.ChangePassTips4);
        Window window = activity.progressDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            // The width is 85% of the display width and the height is three fifths of that; on a
            // 1080-pixel-wide display this gives 918 by 550, because 918*3/5 truncates 550.8.
            int windowWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            lp.width = windowWidth;
            lp.height = windowWidth * 3 / 5;
            window.setGravity(Gravity.CENTER);
            window.setAttributes(lp);
        }

        // A dialog shown over a finishing activity has no usable window token, so it is skipped; a
        // BadTokenException that still occurs is logged rather than crashing.
        if (!dialogActivity.isFinishing()) {
            try {
                activity.progressDialog.show();
            } catch (WindowManager.BadTokenException e) {
                AppLogger.error(activity.getString(R.string.exception) + e.getMessage());
            }
        }

        // The listener is attached whether or not show() succeeded, and the navigation below only
        // runs once the dialog is dismissed.
        activity.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppLogger.info(activity.getString(R.string.ChangePassTips3));
                Intent intent = new Intent();
                // FeatureFlags.enabled chooses which main activity is started.
                if (FeatureFlags.enabled) {
                    intent.setClass(activity.getApplicationContext(), AppexMainActivity.class);
                } else {
                    intent.setClass(activity.getApplicationContext(), MainActivity.class);
                }
                intent.putExtra("ChangePass", "1");
                activity.startActivity(intent);
                // The activity is finished only when dialogActivity is not itself a
                // BaseMainActivity.
                if (!(dialogActivity instanceof BaseMainActivity)) {
                    activity.finish();
                }
            }
        });
    }
}
