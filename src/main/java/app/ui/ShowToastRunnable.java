package app.ui;

import com.dalraria.BaseLoginActivity;
import com.dalraria.R;

import app.auth.PromptDialogs;

public class ShowToastRunnable implements Runnable {

    public final BaseLoginActivity activity;

    public ShowToastRunnable(BaseLoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PromptDialogs.showWarning(activity, R.string.vpn_find_results);
    }
}
