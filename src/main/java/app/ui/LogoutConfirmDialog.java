/*
 * Confirmation dialog with a close icon, a cancel button and a confirm button. All three dismiss
 * it, and only confirm sets confirmed to true first. On screens at most 320 pixels tall it also
 * shrinks both buttons and the message text.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dalraria.R;

public class LogoutConfirmDialog extends Dialog {
    // 只要不赋值的话就是false
    public boolean confirmed;

    public LogoutConfirmDialog(Context context) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_confirm_four);

        TextView textView = findViewById(R.id.msgInfo);
        textView.setText(context.getResources().getString(R.string.export_diagnosis_title));

        ImageButton closeBtn = findViewById(R.id.imgbtn_cancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button cancelButton = findViewById(R.id.button1);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        Button confirmButton = findViewById(R.id.button1_blue);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss() so it is already true while dismissal runs.
                confirmed = true;
                dismiss();
            }
        });
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Example: a 480x320 display gives buttons 120 pixels wide (width/4) and 40 tall (a third
        // of that); integer division drops any remainder.
        if (dm.heightPixels <= 320) {
            // Shrink buttons and title on very small screens
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
            layoutParams.width = dm.widthPixels / 4;
            layoutParams.height = layoutParams.width / 3;
            cancelButton.requestLayout();

            ConstraintLayout.LayoutParams confirmParams = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            confirmParams.width = dm.widthPixels / 4;
            confirmParams.height = confirmParams.width / 3;
            confirmButton.requestLayout();

            // getTextSize returns pixels, so the size is set in COMPLEX_UNIT_PX to shrink the text
            // by exactly two pixels rather than two scaled units.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 2);
        }
    }


}
