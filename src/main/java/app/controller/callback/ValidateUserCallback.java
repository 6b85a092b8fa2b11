package app.controller.callback;

import com.dalraria.param.ValidateUserParam;

public interface ValidateUserCallback {
    void onValidateUser(int result, String message, String errorIpStatus, boolean isMathCode, String errorProxyStatus, String errorListenStatus, String mathQuestion, boolean hasError, ValidateUserParam param);
}
