package app.controller.callback;

import com.dalraria.entity.ResponseResult;

import org.json.JSONArray;

public interface UserInfoCallback {
    void onUserInfoLoaded(ResponseResult result,
                          Integer code,
                          String msg,
                          Integer mustChangePsw,
                          Integer onlineTimeout,
                          String connId,
                          String errJs,
                          Integer userType,
                          String userId,
                          Integer bpmEnable,
                          String orgId,
                          JSONArray deviceData,
                          JSONArray deviceUncertain,
                          boolean isUnitTest);
}
