/*
 * When run, shows a warning prompt with the vpn_find_results string on the login activity and
 * changes no state.
 */
package app.ui;

import com.dalraria.BaseLoginActivity;
import com.dalraria.R;

import app.auth.PromptDialogs;

public class LoginTimeoutRunnable implements Runnable {

    public final BaseLoginActivity activity;

    public LoginTimeoutRunnable(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PromptDialogs.showWarning(activity, R.string.vpn_find_results);
    }
}
