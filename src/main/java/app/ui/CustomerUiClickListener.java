/*
 * Switches the login screen to the customer UI style. After the click guard it blanks the username
 * and password fields, records CUSTOMER_UI, clears saved credentials and asks the activity to
 * switch to the new style.
 */
package app.ui;

import android.view.View;

import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

public class CustomerUiClickListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public CustomerUiClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(loginActivity)) {
            return;
        }
        loginActivity.usernameInput.setText("");
        loginActivity.passwordInput.setText("");
        loginActivity.uiStyle = LoginUIStyle.CUSTOMER_UI;
        LoginActivity.clearSavedCredentials(loginActivity);
        loginActivity.switchLoginUIStyle(null);
    }
}
