/*
 * Copies a fixed text to the system clipboard when a confirmed CopyTextDialog is dismissed. It
 * then calls the activity's onReady, whether or not anything was copied.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import com.dalraria.BaseMainActivity;

public class ClipboardDismissListener implements DialogInterface.OnDismissListener {

    public final BaseMainActivity activity;
    public final String text;

    public ClipboardDismissListener(BaseMainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast assumes this listener is only attached to a CopyTextDialog; any other dialog
        // type throws ClassCastException.
        CopyTextDialog confirmDialog = (CopyTextDialog) dialog;
        if (confirmDialog.confirmed) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText("Label", text);
                clipboard.setPrimaryClip(clip);
            }
        }
        activity.onReady();
    }
}
