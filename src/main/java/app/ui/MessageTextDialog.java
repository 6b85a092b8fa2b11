/*
 * Shows a message from a string resource ID with an OK button and a close icon, both of which just
 * dismiss; touching outside does not close it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class MessageTextDialog extends Dialog {

    public MessageTextDialog(Context context, int messageId) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_message_text);

        TextView messageView = findViewById(R.id.msgInfo);
        // setText(int) treats messageId as a string resource ID, so it must name an existing
        // string or Resources.NotFoundException is thrown.
        messageView.setText(messageId);

        Button okBtn = findViewById(R.id.button1_blue);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ImageButton closeBtn = findViewById(R.id.imgbtn_cancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Only outside touches are disabled; the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false);
    }

}
