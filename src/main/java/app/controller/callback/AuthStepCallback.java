package app.controller.callback;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStep;

public interface AuthStepCallback {
    void setLoadingState(boolean isLoading);
    void onAuthStepResult(AuthStep authStep, AuthMethod authMethod, ResponseResult result, String notifyEmail, String dtLength, String captchaIdentifier, String mobile, String notifyMobile);
    void showErrorMessage(String message);
}
