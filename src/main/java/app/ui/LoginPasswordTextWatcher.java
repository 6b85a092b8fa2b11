/*
 * Watches the login password field and strips newlines as they arrive. It marks the UI as
 * switching once the field is empty. It sets authRunning when the text differs from a real saved
 * password.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import app.common.PrefsUtil;

public class LoginPasswordTextWatcher implements TextWatcher {

    public final LoginActivity activity;

    public LoginPasswordTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String passwordStr = activity.passwordInput.getText().toString();
        if (passwordStr.contains("\n")) {
            // Setting the text fires this watcher again; on that second pass no newline remains,
            // so it stops there.
            activity.passwordInput.setText(passwordStr.replace("\n", ""));
        }

        if (activity.passwordInput.getText().toString().isEmpty()) {
            activity.uiSwitching = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.usernameLoginButton.loading)
            return;

        String maskedPassword = "*****";
        String oldPassword = PrefsUtil.getString("PASSWORD", "");
        // A stored value equal to the mask placeholder is skipped, so only a real saved password
        // is compared with the field.
        if (!oldPassword.equals(maskedPassword)) {
            if (!oldPassword.equals(activity.passwordInput.getText().toString())) {
                activity.authRunning = true;
            }
        }
    }
}
