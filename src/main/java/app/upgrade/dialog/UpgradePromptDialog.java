/*
 * Builds the upgrade prompt, showing release notes, the version, and buttons to skip this version,
 * postpone it or download it. Skip and postpone write the preferences that
 * UpgradeDialog.buildPopupFlags reads on later checks. Download opens an UpMethodDialog to pick a
 * browser or store. The constructor then sizes the icon, notes and buttons from the screen height.
 * The dialog cannot be cancelled by the back key or an outside touch.
 */
package app.upgrade.dialog;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.controller.callback.RetryCallback;

import app.common.PrefsUtil;

import com.dalraria.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpgradePromptDialog extends UpgradeDialog {

    public UpgradePromptDialog(Context context, boolean forceUpgrade, String release_notes, final String versionName, final String downloadUrl, RetryCallback callback) {
        super(context);
        setContentView(R.layout.dialog_upgrade_prompt);
        Button mBtnCancel = (Button)findViewById(R.id.upgrade_dismiss);
        Button mBtnConfirm = (Button)findViewById(R.id.upgrade_download);
        Button mBtnHidden = (Button)findViewById(R.id.mandatory_download);
        TextView mSkipVersion = (TextView)findViewById(R.id.skip_version);
        ImageButton mImageBackToPrevPage = (ImageButton)findViewById(R.id.back_to_welcome);

        // Storing the version as skipped stops the yellow dot and popup for this exact version
        // unless the upgrade is forced or a different version arrives; the sidebar dots preference
        // is also set to "0".
        mSkipVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                PrefsUtil.putString("SHOW_YELLOW_DOTS_IN_SIDEBAR", "0");
                PrefsUtil.putString("KEY_SKIP_VERSION", versionName);
                dismiss();
            }
        });
        // The back button and the cancel button both postpone: they record today and the version,
        // so the next first check shows this version again only on a later day.
        mImageBackToPrevPage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date());
                PrefsUtil.putString("KEY_UPGRADE_LATER_DATE", today);
                // Save version name, so that later checks won't pop up again for it
                PrefsUtil.putString("KEY_UPGRADE_LATER_VERSION", versionName);
                dismiss();
            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String today = new SimpleDateFormat("yyyyMMdd", Locale.CHINESE).format(new Date());
                PrefsUtil.putString("KEY_UPGRADE_LATER_DATE", today);
                // Save version name, so that later checks won't pop up again for it
                PrefsUtil.putString("KEY_UPGRADE_LATER_VERSION", versionName);
                dismiss();
            }
        });
        // This dialog stays open beneath the method sheet; the sheet builds its own list of
        // browsers and stores, so null is passed for the list.
        mBtnConfirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UpMethodDialog dlg = new UpMethodDialog(getContext(), null, downloadUrl);
                dlg.show();
            }
        });
        // INVISIBLE keeps the hidden button's space in the layout, and it is still sized below
        // like the other buttons.
        mBtnHidden.setVisibility(View.INVISIBLE);
        TextView tvMessage = (TextView)findViewById(R.id.upgrade_message);
        // Scrolling lets release notes longer than the fixed height set below be read.
        tvMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
        tvMessage.setText(release_notes);
        TextView tvVersion = (TextView)findViewById(R.id.upgrade_version);
        tvVersion.setText(context.getResources().getString(R.string.new_apk_version_hint) + versionName);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        int screenHeightDivided5 = screenHeight / 5; // one fifth of screen height
        int iconMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, metrics);
        // The icon side is one fifth of the screen height, capped at 60 dp; on a 2400 px screen at
        // density 3 that is min(480, 180) = 180 px.
        int iconHeight = screenHeightDivided5 > iconMaxHeight ? iconMaxHeight : screenHeightDivided5;
        ImageView tvIcon = (ImageView)findViewById(R.id.upgrade_icon);
        // These casts require each view to sit directly inside a ConstraintLayout in the layout
        // file.
        ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams)tvIcon.getLayoutParams();
        iconParams.height = iconHeight;
        iconParams.width = iconHeight;
        // requestLayout makes the changed parameters take effect.
        tvIcon.requestLayout();

        int screenHeightDivided10 = screenHeight / 10; // one tenth of screen height
        int buttonMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
        // Buttons use one tenth of the screen, capped at 40 dp; in the same example that is
        // min(240, 120) = 120 px.
        int buttonHeight = screenHeightDivided10 > buttonMaxHeight ? buttonMaxHeight : screenHeightDivided10;
        int messageMaxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, metrics);
        // The notes are 100 dp tall unless a third of the screen is smaller; in the example that
        // is min(300, 800) = 300 px, with a bottom margin of half a button, 60 px.
        int messageHeight = messageMaxHeight > screenHeight / 3 ? screenHeight / 3 : messageMaxHeight;
        ConstraintLayout.LayoutParams messageParams = (ConstraintLayout.LayoutParams)tvMessage.getLayoutParams();
        messageParams.height = messageHeight;
        messageParams.setMargins(messageParams.leftMargin, messageParams.topMargin, messageParams.rightMargin, buttonHeight / 2);
        tvMessage.requestLayout();
        ConstraintLayout.LayoutParams cancelParams = (ConstraintLayout.LayoutParams)mBtnCancel.getLayoutParams();
        cancelParams.height = buttonHeight;
        cancelParams.setMargins(cancelParams.leftMargin, cancelParams.topMargin, cancelParams.rightMargin, buttonHeight);
        mBtnCancel.requestLayout();
        ConstraintLayout.LayoutParams confirmParams = (ConstraintLayout.LayoutParams)mBtnConfirm.getLayoutParams();
        confirmParams.height = buttonHeight;
        confirmParams.setMargins(confirmParams.leftMargin, confirmParams.topMargin, confirmParams.rightMargin, buttonHeight);
        mBtnConfirm.requestLayout();
        ConstraintLayout.LayoutParams hiddenParams = (ConstraintLayout.LayoutParams)mBtnHidden.getLayoutParams();
        hiddenParams.height = buttonHeight;
        hiddenParams.setMargins(hiddenParams.leftMargin, hiddenParams.topMargin, hiddenParams.rightMargin, buttonHeight);
        mBtnHidden.requestLayout();

        // Back key and outside taps no longer close the prompt, so it is left through the skip,
        // cancel or back button.
        setCancelable(false);
    }

}
