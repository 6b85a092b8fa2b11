/*
 * Base dialog for the upgrade prompt, with a static helper that decides from stored preferences
 * whether an available version should show a popup, a sidebar yellow dot and a new-version mark.
 * The helper reads the skip version and the postpone version and date that UpgradePromptDialog
 * writes, and it consumes the application's first-check flag. The dialog also asks for another
 * layout pass when it gains focus with a zero-size window.
 */
package app.upgrade.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;

import app.common.PrefsUtil;
import app.auth.AppLogger;
import app.util.StringUtils;

import com.dalraria.CustomApplication;
import com.dalraria.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpgradeDialog extends Dialog {

    public UpgradeDialog(@NonNull Context context) {
        super(context, R.style.UpgradeDialog);
    }

    /**
     * Returns three flags, all false when newVersion is null. ShowNewVersion turns on for any
     * version. The dot and popup stay off when the user skipped exactly this version and the
     * upgrade is not forced.
     */
    static public Map<String, Boolean> buildPopupFlags(final String newVersion, final boolean forceUpgrade) {
        Map<String, Boolean> flags = new HashMap<String, Boolean>();

        flags.put("PopupDlg", Boolean.FALSE);
        flags.put("ShowYellowDot", Boolean.FALSE);
        flags.put("ShowNewVersion", Boolean.FALSE);

        final String lastUpgradeLaterDate = PrefsUtil.getString("KEY_UPGRADE_LATER_DATE", "0");

        // Eight-digit day strings compare by date as plain strings, and any of them sorts after
        // the default "0", so a day with no saved postpone counts as later.
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date());

        final String lastLaterVersion = PrefsUtil.getString("KEY_UPGRADE_LATER_VERSION", "");
        final String lastAbandonVersion = PrefsUtil.getString("KEY_SKIP_VERSION", "");

        boolean firstCheck = CustomApplication.firstUpgradeCheck;
        // Clearing the flag makes following calls take the check-again branch, so the postpone
        // date only matters on the first check.
        CustomApplication.firstUpgradeCheck = false;

        if (newVersion != null) {
            flags.put("ShowNewVersion", Boolean.TRUE);
            if(lastAbandonVersion.isEmpty() ||
                    !lastAbandonVersion.equals(newVersion) || forceUpgrade) {

                flags.put("ShowYellowDot", Boolean.TRUE);

                if (forceUpgrade) {
                    AppLogger.debug("force upgrade");
                    flags.put("PopupDlg", Boolean.TRUE);
                }

                // On the first check, a postponed version pops up again only on a later day. On
                // later checks it stays quiet. A forced upgrade has already set PopupDlg above
                // either way.
                if (firstCheck) {
                    AppLogger.debug(String.format("First check, last version is %s new version is %s last date is %s now is %s", lastLaterVersion, newVersion, lastUpgradeLaterDate, today));

                    if (!lastLaterVersion.equals(newVersion)) {
                        flags.put("PopupDlg", Boolean.TRUE);
                    } else if (today.compareTo(lastUpgradeLaterDate) > 0) {
                        flags.put("PopupDlg", Boolean.TRUE);
                    }
                } else {
                    AppLogger.debug(String.format("check again, last version is %s new version is %s last date is %s now is %s", lastLaterVersion, newVersion, lastUpgradeLaterDate, today));

                    if (!lastLaterVersion.equals(newVersion)) {
                        flags.put("PopupDlg", Boolean.TRUE);
                    }
                }
            } else {
                AppLogger.debug("other lastSkipVersion:" + lastAbandonVersion + " newVersion:" + newVersion + " forceUpgrade:" + forceUpgrade);
            }
        }

        return flags;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Window window = this.getWindow();
        if (hasFocus) {
            if (window != null) {
                View decorView = window.getDecorView();
                AppLogger.debug(StringUtils.newStringBuilder("layout Height:").append(decorView.getHeight()).append("Width:").append((decorView.getWidth())).toString());
                // A zero width or height on gaining focus is treated as a failed layout and
                // triggers one more layout pass.
                if (decorView.getHeight() == 0|| decorView.getWidth() == 0) {
                    decorView.requestLayout();
                    AppLogger.debug("layout abnormality, re layout");
                } else {
                    AppLogger.debug("no issues with layout");
                }
            }
        }
    }
}
