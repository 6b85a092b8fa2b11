/*
 * Dismiss listener for the change-password dialog. When the dialog closes, it opens one of two
 * main screens chosen by FeatureFlags.enabled, tags the intent with ChangePass set to "1" and
 * finishes the change-password activity.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalraria.AppexMainActivity;
import com.dalraria.ChangePasswordActivity;
import com.dalraria.MainActivity;

public class ChangePasswordDismissListener implements DialogInterface.OnDismissListener {

    public final ChangePasswordActivity activity;

    public ChangePasswordDismissListener(ChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        Intent intent = new Intent();

        if (FeatureFlags.enabled) {
            intent.setClass(this.activity.getApplicationContext(), AppexMainActivity.class);
        } else {
            intent.setClass(this.activity.getApplicationContext(), MainActivity.class);
        }

        // The extra is the string "1", not a boolean, so the receiving screen has to read it as a
        // string.
        intent.putExtra("ChangePass", "1");
        activity.startActivity(intent);
        // Finishing after the start removes the change-password screen from the back stack.
        activity.finish();
    }
}
