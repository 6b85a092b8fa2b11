/*
 * A dialog that shows the device name and the stored serial number, each after a label and a
 * colon; the serial is labelled with the app name. Login, cancel and close all dismiss it, and
 * only login sets confirmed first. It is made non-cancelable, so the back key and outside touches
 * cannot close it, leaving these buttons as the only exits.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import app.common.PrefsUtil;
import com.dalraria.R;

public class InfoDialog extends Dialog {
    /**
     * False by default; only the login button sets it, just before dismissal.
     */
    public boolean confirmed;

    public InfoDialog(Context context, String deviceName) {
        super(context, R.style.TransparentDialog);
        this.setContentView(R.layout.information_dialog);
        TextView tv1 = (TextView) findViewById(R.id.appName1);
        TextView tv2 = (TextView) findViewById(R.id.appName2);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        Button cancelButton = (Button) findViewById(R.id.infoCancelButton);
        ImageButton closeButton = (ImageButton) findViewById(R.id.closeButton);
        tv1.setText(context.getString(R.string.device_name) + ":" + deviceName);
        String serialNumber = PrefsUtil.getSerialNumber(context);
        tv2.setText(context.getString(R.string.app_name) + ":" + serialNumber);
        this.setCancelable(false);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
