/*
 * Click handler for the username login button. It ignores taps while clicks are disabled and turns
 * the button off to block repeat taps. It then reads the trimmed customer ID, password and
 * username, marks the attempt as manual with USERNAME_UI style, and starts the login, passing the
 * previously stored TOKEN.
 */
package app.ui;

import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

import java.util.HashMap;

import app.util.StringUtils;
import app.common.PrefsUtil;

public class LoginClickListener implements View.OnClickListener {

    public final LoginActivity activity;

    public LoginClickListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (LoginActivity.isClickDisabled(activity))
            return;

        activity.setLoginButtonEnabled("loginBtn", false);

        final String customerId = StringUtils.getTrimmedText(activity.customerIdInput);
        final String password = StringUtils.getTrimmedText(activity.passwordInput);
        final String username = StringUtils.getTrimmedText(activity.usernameInput);

        String oldToken = PrefsUtil.getString("TOKEN", "");
        HashMap<String, String> loginSuccessMap = new HashMap<>();
        loginSuccessMap.put("USERNAME", username);
        loginSuccessMap.put("CUSTOMERIDSTR", customerId);

        // Only the username and customer ID are persisted, not the password, and they are saved
        // before the login result is known.
        PrefsUtil.saveAll(loginSuccessMap);
        activity.isManual = true;
        activity.uiStyle = LoginUIStyle.USERNAME_UI;

        activity.login(customerId, password, username, null, oldToken);
    }
}
