/*
 * Opens VerificationInfoActivity from the login screen and passes the trimmed customer ID text as
 * the customerIdStr extra, unless the activity reports clicks as disabled.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.VerificationInfoActivity;

public class LoginVerifyClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public LoginVerifyClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(activity)) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("customerIdStr", activity.customerIdInput.getText().toString().trim());
        // The target class is resolved with the application context, but startActivity is called
        // on the activity itself.
        intent.setClass(activity.getApplicationContext(), VerificationInfoActivity.class);
        activity.startActivity(intent);
    }
}
