/*
 * Non-cancelable dialog that shows an upgrade notice built from an UpgradeNoticeDto. The template
 * field picks the layout. "upgrade" shows the start and end time block with wording chosen by
 * isBlocked. Any other value shows one message with its time tokens filled in. Both buttons set
 * confirmed and dismiss, and the window is sized from the screen's display metrics.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalraria.R;
import com.dalraria.entity.UpgradeNoticeDto;

import app.common.PrefsUtil;

public class UpgradeNoticeDialog extends Dialog {

    /**
     * Set to true by either button just before dismissing, and never reset inside this class.
     */
    public boolean confirmed;

    public UpgradeNoticeDialog(Context context, UpgradeNoticeDto dto, boolean isBlocked) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_upgrade_notice_new);

        TextView titleView = findViewById(R.id.title);
        LinearLayout layout = findViewById(R.id.upgradeInfo);
        TextView messageView = findViewById(R.id.message);
        TextView firstTimeInfoView = findViewById(R.id.firstTipInfo);
        int sdk = Build.VERSION.SDK_INT;
        // Full hyphenation needs API 23 (M); older devices keep the default hyphenation.
        if (sdk >= Build.VERSION_CODES.M) {
            firstTimeInfoView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }

        TextView secondTimeInfoView = findViewById(R.id.secondTipInfo);
        if (sdk >= Build.VERSION_CODES.M) {
            secondTimeInfoView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        }

        String template = dto.getTemplate();
        // A null or empty template, or any value other than "upgrade", falls to the free-text
        // layout with the structured block hidden.
        if (TextUtils.isEmpty(template) || !template.equals("upgrade")) {
            layout.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);

            titleView.setText(dto.getTitle());
            String msg = dto.getMessage();
            // Each ${startTime} and ${endTime} token in the message is replaced with the DTO's
            // times. For example, "from ${startTime}" becomes "from 02:00" when getStartTime
            // returns "02:00".
            messageView.setText(msg.replace("${startTime}", dto.getStartTime()).replace("${endTime}", dto.getEndTime()));
        } else {
            layout.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);

            // isBlocked switches the title and the time prompt between blocked and forecast
            // wording; the start and end fields are filled the same way in both cases.
            if (isBlocked) {
                titleView.setText(context.getString(R.string.upgrade_blocked_title));
                firstTimeInfoView.setText(context.getString(R.string.upgrade_blocked_time_prompt));
            } else {
                titleView.setText(context.getString(R.string.upgrade_notice_title));
                firstTimeInfoView.setText(context.getString(R.string.upgrade_forecast_time));
            }

            TextView startTimeView = findViewById(R.id.startTime);
            TextView endTimeView = findViewById(R.id.endTime);
            startTimeView.setText(dto.getStartTime());
            endTimeView.setText(dto.getEndTime());
        }

        // The close icon and the confirm button do the same thing, so both paths leave confirmed
        // true.
        ImageButton closeBtn = findViewById(R.id.button_cancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                dismiss();
            }
        });

        Button confirmButton = findViewById(R.id.button_custom);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                dismiss();
            }
        });

        Window dialogWindow = getWindow();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        dialogWindow.setGravity(Gravity.CENTER);

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();

        // Height is the smaller of 80% of the screen height and 504 dp (6 * 84) converted by
        // dpToPx. For example, with heightPixels 2000 the request is 1600; if the cap converts to
        // 1512, the dialog gets 1512.
        int requestHeight = (int) (dm.heightPixels * 0.8);
        int maxHeight = PrefsUtil.dpToPx(this.getContext(), 6 * 84);
        if (requestHeight < maxHeight) {
            lp.height = requestHeight;
        } else {
            lp.height = maxHeight;
        }
        // Width has no cap: it is 80% of the screen width, truncated to an int.
        lp.width = (int) (dm.widthPixels * 0.8);
        dialogWindow.setAttributes(lp);
        // Back presses and outside taps do not close the dialog, which leaves the two buttons as
        // the way to dismiss it.
        setCancelable(false);
    }
}
