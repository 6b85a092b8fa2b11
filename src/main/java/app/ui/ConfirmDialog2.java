package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalraria.R;

public class ConfirmDialog2 extends Dialog {
    // 只要不赋值的话就是false
    public boolean confirmed;

    public ConfirmDialog2(Context context, String messageId) {
        super(context, R.style.Theme_PopDialog);
        setContentView(R.layout.activity_confirm_two);

        TextView textView = findViewById(R.id.textView);
        textView.setText(messageId);

        ImageButton closeBtn = findViewById(R.id.imgbtn_cancel);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button confirmBtn = findViewById(2131230821);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                confirmed = true;
            }
        });
    }

}
