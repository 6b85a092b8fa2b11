/*
 * When the dialog closes, sets the logout flag, opens LoginActivity with a "ChangePass" extra of
 * "1", and finishes the reset activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import app.common.PrefsUtil;

import com.dalraria.LoginActivity;
import com.dalraria.ResetPasswordActivity;

public class ResetPasswordDismissListener implements DialogInterface.OnDismissListener {
    public final ResetPasswordActivity activity;

    public ResetPasswordDismissListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is saved before the login screen is started.
        PrefsUtil.setLogoutFlag(true);
        Intent intent = new Intent();
        intent.putExtra("ChangePass", "1");
        intent.setClass(activity.getApplicationContext(), LoginActivity.class);
        activity.startActivity(intent);
        // Finishing takes this screen off the back stack, so Back does not return to it.
        activity.finish();
    }
}
