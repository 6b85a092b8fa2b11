/*
 * Delivers a filter-loading result and its version to the caller.
 */
package app.controller.callback;

import com.dalraria.entity.ResponseResult;

public interface FilterConfigCallback {
    void onFilterLoaded(ResponseResult result, String filterVersion, String unused);
}
