/*
 * Dismiss handler for the first-login dialog: it sets the logout flag, hands RESULT_OK with
 * firstLoginSuccess=true back to the caller, and closes FirstLoginCPActivity. The result is set
 * before finish() so that the caller receives it.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.FirstLoginCPActivity;

import app.common.PrefsUtil;

public class FirstLoginDismissListener implements DialogInterface.OnDismissListener {

    public final FirstLoginCPActivity activity;

    public FirstLoginDismissListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        PrefsUtil.setLogoutFlag(true);

        Intent result = new Intent();
        result.putExtra("firstLoginSuccess", true);
        activity.setResult(Activity.RESULT_OK, result);

        activity.finish();
    }
}
