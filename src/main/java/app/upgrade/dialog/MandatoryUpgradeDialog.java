/*
 * Builds a non-cancelable upgrade prompt on top of UpgradeDialog by inflating the
 * mandatory-upgrade layout and filling in a title, a version line and scrollable release notes.
 * The image button dismisses the dialog and then calls the optional retry callback. The download
 * button opens an UpMethodDialog for the given URL. The download button's height and bottom margin
 * are sized from the screen height.
 */
package app.upgrade.dialog;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.controller.callback.RetryCallback;

import com.dalraria.R;

public class MandatoryUpgradeDialog extends UpgradeDialog {
    /**
     * forceUpgrade only chooses the title string; the dialog is non-cancelable either way.
     */
    public MandatoryUpgradeDialog(Context context, boolean forceUpgrade, String release_notes, String versionName, final String downloadUrl, RetryCallback callback) {
        super(context);
        setContentView(R.layout.dialog_upgrade_mandatory);
        ImageButton mBtnRetry = (ImageButton)findViewById(R.id.back_to_welcome);
        Button mBtnConfirm = (Button)findViewById(R.id.mandatory_download);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (callback != null) {
                    callback.onRetry();
                }
            }
        });
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This dialog is not dismissed here, so it stays open underneath the
                // download-method dialog.
                UpMethodDialog dlg = new UpMethodDialog(getContext(), null, downloadUrl);
                dlg.show();
            }
        });
        TextView tvTitle = (TextView)findViewById(R.id.mandatory_title);
        if (forceUpgrade) {
            tvTitle.setText(context.getResources().getString(R.string.new_apk_version));
        } else {
            tvTitle.setText(context.getResources().getString(R.string.new_version_detected));
        }
        TextView tvVersion = (TextView)findViewById(R.id.mandatory_version);
        StringBuilder versionBuilder = new StringBuilder(context.getResources().getString(R.string.new_apk_version_hint));
        // A null versionName would be appended as the text "null".
        versionBuilder.append(versionName).append(":");
        tvVersion.setText(versionBuilder.toString());
        TextView tvMessage = (TextView)findViewById(R.id.mandatory_message);
        // The scrolling movement method lets long release notes scroll inside the view instead of
        // being cut off.
        tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvMessage.setText(release_notes);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int desiredHeight = screenHeight / 10; // one tenth of screen height
        int maxHeightAllowedInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
        // The height is a tenth of the screen, capped at 40dp. For example, on a 1920px screen at
        // density 3, 192 exceeds 120, so 120px is used.
        desiredHeight = desiredHeight > maxHeightAllowedInPixels ? maxHeightAllowedInPixels : desiredHeight;
        // This cast requires the button's parent to be a ConstraintLayout; any other parent throws
        // ClassCastException.
        ConstraintLayout.LayoutParams confirmParams = (ConstraintLayout.LayoutParams)mBtnConfirm.getLayoutParams();
        confirmParams.height = desiredHeight;
        confirmParams.setMargins(confirmParams.leftMargin, confirmParams.topMargin, confirmParams.rightMargin, desiredHeight);
        mBtnConfirm.requestLayout();

        // This blocks the back key and outside taps, so only the retry button's handler dismisses
        // the dialog here.
        setCancelable(false);
    }
}
