/*
 * When clicks are allowed, shows the password login panel and hides ssoDingLayout;
 * LoginHidePanelClickListener performs the reverse switch.
 */
package app.ui;

import android.view.View;

import com.dalraria.LoginActivity;

public class LoginShowPanelClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public LoginShowPanelClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isClickDisabled(activity))
            return;

        activity.passwordLayout.setVisibility(View.VISIBLE);
        activity.ssoDingLayout.setVisibility(View.GONE);
    }
}
