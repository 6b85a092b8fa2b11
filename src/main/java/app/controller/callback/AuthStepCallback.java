/*
 * Declares the callbacks for one authentication step: enabling the forgot-password option,
 * delivering a step's result with its credentials, and showing errors.
 */
package app.controller.callback;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStep;

public interface AuthStepCallback {
    void setForgetPasswordEnabled(boolean enabled);
    void onAuthStepResult(AuthStep authStep, AuthMethod authMethod, ResponseResult result, String customerId, String password, String username, String url, String sn);
    void showErrorMessage(String message);
}
