/*
 * A transparent-styled confirmation dialog whose message is the "please confirm" string, a space,
 * the cancel button label and " ?". The close, cancel and confirm buttons all dismiss it. Only
 * confirm sets the public confirmed flag first, so code that checks the flag after dismissal can
 * tell a confirmation from any other exit. On screens 320 pixels tall or less it resizes both text
 * buttons from the screen width and shrinks the message.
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

public class ConfirmDialog extends Dialog {
    public boolean confirmed = false;

    public ConfirmDialog(Context context) {
        super(context, R.style.TransparentDialog);
        this.setContentView(R.layout.confirm_dialog);
        TextView textView = (TextView) findViewById(R.id.confirm_text);
        textView.setText(context.getResources().getString(R.string.java_please_confirm) + " "
                + context.getResources().getString(R.string.button_cancel) + " ?");
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button confirmButton = (Button) findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before dismiss() so it is already true when any dismiss callback
                // runs.
                confirmed = true;
                dismiss();
            }
        });
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (dm.heightPixels <= 320) {
            ConstraintLayout.LayoutParams h =
                    (ConstraintLayout.LayoutParams) cancelButton.getLayoutParams();
            // Width is a quarter of the screen width and height a third of that, e.g. 480 px wide
            // gives 120 x 40 px.
            h.width = dm.widthPixels / 4;
            h.height = h.width / 3;
            // The layout params are edited in place, so requestLayout() is what applies the new
            // size.
            cancelButton.requestLayout();
            h = (ConstraintLayout.LayoutParams) confirmButton.getLayoutParams();
            h.width = dm.widthPixels / 4;
            h.height = h.width / 3;
            confirmButton.requestLayout();
            // getTextSize() returns pixels, so PX is the unit that takes exactly 2 pixels off the
            // current size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() - 2);
        }
    }
}
