/*
 * When the activity is not finishing, shows the ErrorCode7006 text as an error prompt and then
 * calls onCheckFailed. An activity that is already finishing gets neither the prompt nor the
 * callback.
 */
package app.ui;

import com.dalraria.BaseActivity;
import com.dalraria.R;

import app.auth.PromptDialogs;

public class SessionTimeoutRunnable implements Runnable {

    public final BaseActivity activity;

    public SessionTimeoutRunnable(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) {
            PromptDialogs.showErrorText(activity, activity.getResources().getString(R.string.ErrorCode7006));
            activity.onCheckFailed();
        }
    }
}
