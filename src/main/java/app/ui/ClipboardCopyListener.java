/*
 * Runs when an info dialog closes and, only if that dialog was confirmed, puts the two stored
 * strings on the system clipboard as one plain-text clip. The clipboard service is looked up
 * through the verify activity.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.OtpCodeVerify;

public class ClipboardCopyListener implements DialogInterface.OnDismissListener {

    public final OtpCodeVerify verify;
    public final String primaryText;
    public final String secondaryText;

    public ClipboardCopyListener(OtpCodeVerify verify, String primaryText, String secondaryText) {
        this.verify = verify;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast means this listener works only for InfoDialog instances; any other dialog type
        // throws ClassCastException here.
        InfoDialog infoDialog = (InfoDialog) dialog;
        if (infoDialog.confirmed) {
            ClipboardManager cm = (ClipboardManager) this.verify.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // The clip joins the strings with newlines and ends with one, e.g. "A" and "B"
                // give "A\nB\n".
                cm.setPrimaryClip(ClipData.newPlainText("Label", primaryText + "\n" + secondaryText + "\n"));
            }
        }
    }
}
