package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class ResetPasswordClickListener implements View.OnClickListener {

    public final ResetPasswordActivity activity;

    public ResetPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        boolean isFirstSendClick;
        if (ResetPasswordActivity.isPhoneModeOf(activity)) {
            isFirstSendClick = false;
            activity.switchVerifyMode(isFirstSendClick, false);
        } else {
            isFirstSendClick = true;
            activity.switchVerifyMode(isFirstSendClick, false);
        }
        activity.updateSubmitButton();
    }
}
