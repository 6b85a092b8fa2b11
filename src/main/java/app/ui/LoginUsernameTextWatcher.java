/*
 * Watches the login username field and strips typed newlines. When a real saved password exists
 * and the customer id or username no longer matches the saved value, it clears the password field.
 * It then sets both authRunning and uiSwitching.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import app.common.PrefsUtil;

public class LoginUsernameTextWatcher implements TextWatcher {

    public final LoginActivity activity;

    public LoginUsernameTextWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String usernameStr = activity.usernameInput.getText().toString();
        if (usernameStr.contains("\n")) {
            // setText fires this watcher again; the second pass finds no newline to remove.
            activity.usernameInput.setText(usernameStr.replace("\n", ""));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (activity.usernameLoginButton.loading)
            return;

        String maskedPassword = "*****";
        String oldPassword = PrefsUtil.getString("PASSWORD", "");
        String oldCustomerIdStr = PrefsUtil.getString("CUSTOMERIDSTR", "");
        String oldUsernameStr = PrefsUtil.getString("USERNAME", "");
        // An empty or masked stored password means there is nothing to clear. Once uiSwitching is
        // set, later edits skip this block; the password watcher also sets it when the password
        // field becomes empty.
        if (!oldPassword.isEmpty() && !oldPassword.equals(maskedPassword)) {
            if (!activity.uiSwitching) {
                if (!oldCustomerIdStr.equals(activity.customerIdInput.getText().toString())
                        || !oldUsernameStr.equals(activity.usernameInput.getText().toString())) {
                    activity.passwordInput.setText("");

                    activity.authRunning = true;
                    activity.uiSwitching = true;
                }
            }
        }
    }
}
