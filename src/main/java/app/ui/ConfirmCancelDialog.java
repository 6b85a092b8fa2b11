/*
 * Builds a confirmation dialog that shows a message from the caller and wires its buttons to set
 * the public confirmed flag and dismiss. It then centers the window and sizes it to most of the
 * screen width.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class ConfirmCancelDialog extends Dialog {
    /**
     * Starts false by Java default and is set to true inside the button handlers just before
     * dismiss, so a dismiss listener can read it.
     */
    public boolean confirmed;

    public ConfirmCancelDialog(Context context, String message) {
        super(context, R.style.TransparentDialog);
        this.setContentView(R.layout.confirm_cancel_dialog);
        TextView textView = (TextView) findViewById(R.id.confirm_cancel_text);
        textView.setText(message);
        ImageButton closeButton = (ImageButton) findViewById(R.id.confirmCancelClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        Button confirmButton = (Button) findViewById(R.id.confirmCancelButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        Window window = getWindow();
        //获取屏幕宽、高用
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        window.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = window.getAttributes();
        // For a screen 1080 pixels wide this gives (int)(918.0) = 918 pixels, and the cast drops
        // any fraction.
        lp.width = (int) (dm.widthPixels * 0.85); //宽度为屏幕宽度的85%
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        // With setCancelable(false) the back key and outside taps do not close the dialog, which
        // leaves the buttons to dismiss it.
        this.setCancelable(false);
    }
}
