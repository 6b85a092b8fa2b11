/*
 * Shows a dialog with a message taken from a string resource ID and one confirm button that
 * dismisses it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalraria.R;

public class MessageDialog extends Dialog{
    public MessageDialog(Context context, int messageId) {
        super(context, R.style.TransparentDialog);
        this.setContentView(R.layout.message_dialog2);
        TextView tv = (TextView) findViewById(R.id.message);
        tv.setText(messageId);
        Button btn = (Button) findViewById(R.id.messageConfirmButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Outside taps no longer close the dialog, but the back key still cancels it because
        // cancelable is left at its default.
        this.setCanceledOnTouchOutside(false);
    }
}
