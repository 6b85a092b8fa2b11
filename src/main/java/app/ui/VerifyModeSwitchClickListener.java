/*
 * Toggles the reset-password screen between phone mode and the other verification mode on each
 * click, then recomputes its submit button for the new mode.
 */
package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class VerifyModeSwitchClickListener implements View.OnClickListener {

    public final ResetPasswordActivity activity;

    public VerifyModeSwitchClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.switchVerifyMode(!ResetPasswordActivity.isPhoneModeOf(activity), false);
        activity.updateSubmitButton();
    }
}
