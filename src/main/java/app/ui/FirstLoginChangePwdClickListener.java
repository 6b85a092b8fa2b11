/*
 * Handles the submit tap on the first-login change-password screen. Repeat taps are ignored
 * through the button's loading state. The tap then hides the keyboard and reads both passwords
 * trimmed. If submission is enabled and the stored auth info holds a token, an auth URL and a
 * customer id, a new ApiClient sends the change to a reset-password URL derived from the auth URL.
 * Every early exit after startLoading calls stopLoading, so the button does not stay in its
 * loading state.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalraria.FirstLoginCPActivity;
import com.dalraria.R;
import com.dalraria.view.LoadingButton;

import java.util.HashMap;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.auth.PromptDialogs;
import app.util.StringUtils;
import app.common.PrefsUtil;

public class FirstLoginChangePwdClickListener implements View.OnClickListener {

    public final FirstLoginCPActivity activity;

    public FirstLoginChangePwdClickListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        LoadingButton button = activity.submitButton;
        // A tap while the button is loading is dropped before any work is done.
        if (button.loading)
            return;

        button.startLoading();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            if (imm != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

        String oldPassword = StringUtils.getTrimmedText(activity.oldPwdInput);
        String newPassword = StringUtils.getTrimmedText(activity.newPwdInput);

        if (!activity.submitEnabled) {
            activity.submitButton.stopLoading();
            AppLogger.debug("the first-login-change-password button is not clickable");
            return;
        }

        // A missing key falls back to the empty string, and any empty value leads to the
        // invalid-access error instead of a request.
        HashMap<String, String> params = (HashMap<String, String>) PrefsUtil.getAuthInfo();
        String productToken = params.containsKey("TOKEN") ? params.get("TOKEN") : "";
        String authUrl = params.containsKey("AUTHURL") ? params.get("AUTHURL") : "";
        String customerId = params.containsKey("CUSTOMERID") ? params.get("CUSTOMERID") : "";

        if (!"".equals(productToken) && !"".equals(authUrl) && !"".equals(customerId)) {
            String url = authUrl;
            // Replaces everything after the last slash, so "a/b/login" becomes
            // "a/b/resetpassword"; a URL with no slash is used unchanged.
            int index = url.lastIndexOf("/");
            if (index != -1) {
                url = url.substring(0, index) + "/resetpassword";
            }
            activity.authHelper = new ApiClient(activity.getApplicationContext());
            AppLogger.debug("first-login-change-password ui req");
            activity.authHelper.changePassword(url, oldPassword, newPassword, productToken, customerId, activity);
        } else {
            activity.submitButton.stopLoading();
            PromptDialogs.showError(activity, R.string.INVALID_ACCESS);
        }
    }
}
