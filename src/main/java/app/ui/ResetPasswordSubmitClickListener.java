/*
 * Submit handler for the reset-password form. It drops taps while a request is loading or while
 * the form is not submittable. It then reads the new password and the six-digit code from the
 * phone or mailbox field, depending on which mode is active. Finally it starts the button's
 * loading state and sends the reset request. The request carries that mode's contact, middle token
 * and fail count, and its result comes back through messageHandler.
 */
package app.ui;

import android.view.View;

import com.dalraria.R;
import com.dalraria.ResetPasswordActivity;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.util.StringUtils;

public class ResetPasswordSubmitClickListener implements View.OnClickListener {

    public final ResetPasswordActivity activity;

    public ResetPasswordSubmitClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The loading check comes first, so taps made after startLoading() below do not send a
        // second request.
        if (activity.submitButton.loading)
            return;

        if (!activity.submitEnabled) {
            AppLogger.debug("the reset password button is not clickable");
            return;
        }

        String newPassword = StringUtils.getTrimmedText(activity.newPasswordInput);
        String dynamicToken;

        // Phone mode decides which code field is read and which contact, middle token and fail
        // count are sent, so both branches below must stay in step with this choice.
        boolean phoneMode = activity.isPhoneMode();
        if (phoneMode) {
            dynamicToken = StringUtils.getTrimmedText(activity.phoneCodeInput);
        } else {
            dynamicToken = StringUtils.getTrimmedText(activity.mailboxCodeInput);
        }

        // Only the trimmed length is checked: "123456" passes, while "12345" or "1234567" shows an
        // error and sends nothing.
        if (dynamicToken.length() != 6) {
            PromptDialogs.showError(activity, R.string.vpn_error_5047);
            return;
        }

        activity.submitButton.startLoading();
        ApiClient helper = new ApiClient(activity.getApplicationContext());
        if (phoneMode) {
            helper.resetPassword(
                    activity.url,
                    activity.phone,
                    true,
                    activity.customerId,
                    activity.username,
                    newPassword,
                    dynamicToken,
                    activity.phoneMiddleToken,
                    activity.phoneFailCount,
                    activity.messageHandler);
        } else {
            helper.resetPassword(
                    activity.url,
                    activity.mailbox,
                    false,
                    activity.customerId,
                    activity.username,
                    newPassword,
                    dynamicToken,
                    activity.mailboxMiddleToken,
                    activity.mailboxFailCount,
                    activity.messageHandler);
        }
    }
}
