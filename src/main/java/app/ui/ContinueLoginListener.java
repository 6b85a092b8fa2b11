/*
 * Handles the continue-login tap. After the activity's click guard, it disables the continue
 * button and collects the trimmed customer ID, password and username plus a stored token. It then
 * updates the title, hides the keyboard and passes everything to LoginActivity.login as a manual
 * attempt.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.util.StringUtils;
import app.common.PrefsUtil;
import com.dalraria.LoginActivity;

public class ContinueLoginListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public ContinueLoginListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(loginActivity)) {
            return;
        }
        // The button is disabled before any other work, so a second tap on it cannot start another
        // attempt from this handler.
        loginActivity.setLoginButtonEnabled("continueBtn", false);
        String customerId = StringUtils.getTrimmedText(loginActivity.customerIdInput);
        String password = StringUtils.getTrimmedText(loginActivity.passwordInput);
        String username = StringUtils.getTrimmedText(loginActivity.usernameInput);
        String token = PrefsUtil.getString("TOKEN", "");
        loginActivity.titleView.setText(PrefsUtil.truncate(customerId, 24));
        InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = loginActivity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        // Set before login is called so the flag is already true when login runs.
        loginActivity.isManual = true;
        loginActivity.login(customerId, password, username, null, token);
    }
}
