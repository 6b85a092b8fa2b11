/*
 * Starts an auth login from the activity's list of auth configs, and the chosen config is shared
 * through the static CustomApplication.selectedAuthConfig. With several configs it passes the list
 * to DingListActivity. With exactly one config it uses that config directly to build the login
 * parameters and calls authLogin. With an empty or null list it only toggles the layout's selected
 * state.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.android.dingtalk.openauth.AuthLoginParam;
import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.CustomApplication;
import com.dalraria.DingListActivity;
import com.dalraria.LoginActivity;
import com.dalraria.entity.AuthConfigsDto;

public class DingLoginClickListener implements View.OnClickListener {
    public final LoginActivity loginActivity;

    public DingLoginClickListener(LoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onClick(View v) {
        if (LoginActivity.isClickDisabled(loginActivity)) {
            return;
        }
        loginActivity.dingLayout.setSelected(true);
        // The checks run in order: a size of 3 takes this branch, a size of 1 falls to the next,
        // and a size of 0 or a null list skips both.
        if (loginActivity.authConfigs != null && loginActivity.authConfigs.size() > 1) {
            // Reset to null here, and only the single-config branch sets it.
            CustomApplication.selectedAuthConfig = null;
            Intent intent = new Intent();
            intent.setClass(loginActivity.getApplicationContext(), DingListActivity.class);
            intent.putParcelableArrayListExtra("AuthConfigs", loginActivity.authConfigs);
            loginActivity.startActivity(intent);
        } else if (loginActivity.authConfigs != null && loginActivity.authConfigs.size() > 0) {
            AuthConfigsDto authConfig = loginActivity.authConfigs.get(0);
            CustomApplication.selectedAuthConfig = authConfig;
            AuthLoginParam authLoginParam = AuthLoginParam.AuthLoginParamBuilder.newBuilder()
                    .appId(authConfig.getAppId())
                    .redirectUri(authConfig.getRedirectUri())
                    .responseType(authConfig.getResponseType())
                    .scope(authConfig.getScope())
                    .nonce(authConfig.getNonce())
                    .state(authConfig.getState())
                    .prompt(authConfig.getPrompt())
                    .build();
            DDAuthApiFactory.createDDAuthApi(loginActivity.getApplicationContext(), authLoginParam).authLogin();
        }
        // This runs after either branch, so the layout stays selected only while this handler
        // runs.
        loginActivity.dingLayout.setSelected(false);
    }
}
