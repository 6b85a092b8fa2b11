/*
 * Single-method listener handed a ResponseResult once a response arrives.
 */
package app.controller.callback;

import com.dalraria.entity.ResponseResult;

public interface ResponseCallback {
    void onResponse(ResponseResult result);
}
