package app.controller.callback;

import com.dalraria.entity.ResponseResult;

public interface ActionResultCallback {
    void onSubmitResult(ResponseResult result,String jmCaptchaKey,String psnJmethod);
}
