/*
 * Watcher on the login form that clears the password field when the customer ID or username no
 * longer matches the values stored in PrefsUtil. Once it does, it sets the activity's uiSwitching
 * and authRunning flags. Only afterTextChanged does any work.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.LoginActivity;

import app.common.PrefsUtil;

public class LoginFieldWatcher implements TextWatcher {

    public final LoginActivity activity;

    public LoginFieldWatcher(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // No checks run while the login button is in its loading state.
        if (this.activity.usernameLoginButton.loading) {
            return;
        }

        String storePwd = PrefsUtil.getString("PASSWORD", "");
        String storeCustomerId = PrefsUtil.getString("CUSTOMERIDSTR", "");
        String storeUserName = PrefsUtil.getString("USERNAME", "");
        // Nothing is cleared when no password is stored, when the stored value equals "*****", or
        // when uiSwitching is already true.
        if (storePwd.isEmpty() || storePwd.equals("*****") || this.activity.uiSwitching) {
            return;
        }

        // A mismatch in either field triggers the reset; while uiSwitching stays true, later edits
        // return at the check above.
        if (!storeCustomerId.equals(this.activity.customerIdInput.getText().toString()) || !storeUserName.equals(this.activity.usernameInput.getText().toString())) {
            this.activity.passwordInput.setText("");
            this.activity.uiSwitching = true;
            this.activity.authRunning = true;
        }
    }
}
