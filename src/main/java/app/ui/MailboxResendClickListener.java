/*
 * Resends the reset code to the mailbox. It first updates the send button through
 * setSendButtonState, then has a new ApiClient send the code using the URL, customer ID, username,
 * mailbox and middle token stored on the activity. The outcome is delivered to the activity's
 * messageHandler.
 */
package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

import app.auth.ApiClient;

public class MailboxResendClickListener implements View.OnClickListener {

    public final ResetPasswordActivity activity;

    public MailboxResendClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ApiClient apiClient = new ApiClient(this.activity.getApplicationContext());
        ResetPasswordActivity.setSendButtonState(activity, false, false);
        apiClient.sendResetCode(
                activity.url, activity.customerId, activity.username, activity.mailbox,
                false, activity.mailboxMiddleToken, activity.messageHandler, true);
    }
}
