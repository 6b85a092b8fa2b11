/*
 * Resend handler on the reset-password screen. It first updates the send button through
 * setSendButtonState. It then asks ApiClient to send a reset code using the activity's url,
 * customer, user and phone along with phoneMiddleToken. The outcome comes back through the
 * activity's messageHandler.
 */
package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

import app.auth.ApiClient;

public class ResetPasswordResendClickListener implements View.OnClickListener {

    public final ResetPasswordActivity activity;

    public ResetPasswordResendClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ApiClient helper = new ApiClient(activity.getApplicationContext());
        ResetPasswordActivity.setSendButtonState(activity,false, true);
        helper.sendResetCode(
                activity.url,
                activity.customerId,
                activity.username,
                activity.phone,
                true,
                activity.phoneMiddleToken,
                activity.messageHandler,
                true);
    }
}
