/*
 * Handles the SSO login tap. After the click guard it marks the SSO layout selected, sets the UI
 * style to SSO and updates the title from the trimmed customer ID. It then hides the keyboard and
 * calls login as a manual attempt with only the customer ID and the stored token.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.util.StringUtils;
import app.common.PrefsUtil;
import com.dalraria.LoginActivity;
import com.dalraria.enums.LoginUIStyle;

public class SsoLoginClickListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public SsoLoginClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(loginActivity)) {
            return;
        }
        loginActivity.ssoLayout.setSelected(true);
        loginActivity.uiStyle = LoginUIStyle.SSO;
        String customerId = StringUtils.getTrimmedText(loginActivity.customerIdInput);
        String token = PrefsUtil.getString("TOKEN", "");
        loginActivity.titleView.setText(PrefsUtil.truncate(customerId, 24));
        InputMethodManager imm = (InputMethodManager) loginActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = loginActivity.getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        loginActivity.isManual = true;
        // Password and username are passed as empty strings rather than read from the inputs,
        // unlike the continue-login path.
        loginActivity.login(customerId, "", "", null, token);
    }
}
