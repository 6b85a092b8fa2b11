/*
 * Shows a status dialog whose icon and text color depend on the prompt type, with the message
 * given as a string or a string resource ID. Both constructors first call applyStyle, which sets
 * the layout and styles it. They then set the text and log ERROR and WARNING messages through
 * AppLogger. SUCCESS messages are shown but not logged.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.AppLogger;
import com.dalraria.R;
import com.dalraria.enums.PromptType;

public class PromptDialog extends Dialog {
    public PromptDialog(Context context, String message, PromptType promptType) {
        super(context, R.style.MessageDialog);
        // This call must come before findViewById below, because applyStyle is what calls
        // setContentView.
        applyStyle(context, promptType);
        TextView tv = findViewById(R.id.message_text);
        tv.setText(message);
        if (promptType == PromptType.ERROR) {
            AppLogger.error(message);
        } else if (promptType == PromptType.WARNING) {
            AppLogger.warn(message);
        }
    }

    /**
     * Because it is final, calling it from a constructor always runs this body. A type other than
     * the three handled here, or null, leaves the layout's default icon and text color.
     */
    public final void applyStyle(Context context, PromptType promptType) {
        this.setContentView(R.layout.message_dialog);
        TextView tv = findViewById(R.id.message_text);
        ImageView iv = findViewById(R.id.imageView);
        if (promptType == PromptType.ERROR) {
            iv.setImageResource(R.drawable.dialog_error);
            tv.setTextColor(context.getResources().getColor(R.color.dialog_text));
        } else if (promptType == PromptType.WARNING) {
            iv.setImageResource(R.drawable.dialog_warning);
            tv.setTextColor(context.getResources().getColor(R.color.colorAccent));
        } else if (promptType == PromptType.SUCCESS) {
            iv.setImageResource(R.drawable.dialog_success);
            tv.setTextColor(context.getResources().getColor(R.color.update_text));
        }
    }

    public PromptDialog(Context context, int messageId, PromptType promptType) {
        super(context, R.style.MessageDialog);
        applyStyle(context, promptType);
        TextView tv = findViewById(R.id.message_text);
        tv.setText(messageId);
        if (promptType == PromptType.ERROR) {
            AppLogger.error(context.getString(messageId));
        } else if (promptType == PromptType.WARNING) {
            AppLogger.warn(context.getString(messageId));
        }
    }
}
