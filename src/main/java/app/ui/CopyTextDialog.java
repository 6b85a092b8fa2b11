/*
 * Shows a message with a close icon and a confirm button. Both close the dialog, but only the
 * confirm button sets confirmed to true, so code that reads the flag after dismissal can tell the
 * two exits apart.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class CopyTextDialog extends Dialog {
    // 只要不赋值的话就是false
    public boolean confirmed;

    public CopyTextDialog(Context context, String message) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_confirm_two);

        TextView textView = findViewById(R.id.textView);
        textView.setText(message);

        ImageButton closeBtn = findViewById(R.id.imgbtn_cancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button confirmBtn = findViewById(R.id.button1_blue);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this path sets confirmed; closing by the icon or the back key leaves it
                // false.
                dismiss();
                confirmed = true;
            }
        });
    }

}
