/*
 * Replaces any showing tip dialog with an upgrade notice dialog and shows it unless the activity
 * is finishing. For a blocking notice, onCheckFailed is then called. On dismissal, a confirmed
 * notice's id is saved under ORCH_UPGRADE_NOTICE_ID, and the tipDialog field is cleared.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.WindowManager;

import com.dalraria.BaseActivity;
import com.dalraria.R;
import com.dalraria.entity.UpgradeNoticeDto;

import app.auth.AppLogger;
import app.common.PrefsUtil;

public class UpgradeNoticeRunnable implements Runnable {

    public final BaseActivity baseActivity;
    public final UpgradeNoticeDto notice;
    public final boolean isBlocked;

    public UpgradeNoticeRunnable(BaseActivity baseActivity, UpgradeNoticeDto notice, boolean isBlocked) {
        this.baseActivity = baseActivity;
        this.notice = notice;
        this.isBlocked = isBlocked;
    }

    @Override
    public void run() {
        if (baseActivity.tipDialog != null && baseActivity.tipDialog.isShowing()) {
            baseActivity.tipDialog.dismiss();
        }
        // The dialog is created even when the activity is finishing, so the dismiss listener below
        // is still attached to a dialog that was never shown.
        baseActivity.tipDialog = new UpgradeNoticeDialog(baseActivity, notice, isBlocked);
        if (!baseActivity.isFinishing()) {
            try {
                baseActivity.tipDialog.show();
            } catch (WindowManager.BadTokenException e) {
                // A BadTokenException, raised when the window token is no longer valid, is only
                // logged, and the blocked check below still runs.
                AppLogger.error(baseActivity.getString(R.string.exception) + e.getMessage());
            }

            if (isBlocked) {
                baseActivity.onCheckFailed();
            }
        }
        baseActivity.tipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                UpgradeNoticeDialog noticeDialog = (UpgradeNoticeDialog) dialog;
                if (noticeDialog.confirmed) {
                    PrefsUtil.putString("ORCH_UPGRADE_NOTICE_ID", notice.getId());
                }
                baseActivity.tipDialog = null;
            }
        });
    }
}
