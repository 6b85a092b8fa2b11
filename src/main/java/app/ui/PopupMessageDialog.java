/*
 * Shows a plain message string with a single OK button that dismisses it; tapping outside does not
 * close the dialog, though the back key still can.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.R;

public class PopupMessageDialog extends Dialog {

    public PopupMessageDialog(Context context, String message) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_message);

        TextView textView = findViewById(R.id.msgInfo);
        textView.setText(message);

        Button confirmButton = findViewById(R.id.okbtn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCanceledOnTouchOutside(false);
    }

}
