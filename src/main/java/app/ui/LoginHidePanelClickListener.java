/*
 * When clicks are allowed, hides the password login panel and shows ssoDingLayout in its place;
 * LoginShowPanelClickListener performs the reverse switch.
 */
package app.ui;

import android.view.View;

import com.dalraria.LoginActivity;

public class LoginHidePanelClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public LoginHidePanelClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isClickDisabled(activity))
            return;

        activity.passwordLayout.setVisibility(View.GONE);
        activity.ssoDingLayout.setVisibility(View.VISIBLE);
    }
}
