/*
 * Shows the close_dialog layout in a dialog with the transparent style, where the close image
 * button dismisses it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.dalraria.R;

public class CloseDialog extends Dialog {
    public CloseDialog(Context context) {
        super(context, R.style.TransparentDialog);
        this.setContentView(R.layout.close_dialog);
        // setContentView must run first, or findViewById finds no button here.
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
