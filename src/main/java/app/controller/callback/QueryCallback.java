/*
 * Single-method listener that receives the ResponseResult of a query.
 */
package app.controller.callback;

import com.dalraria.entity.ResponseResult;

public interface QueryCallback {
    void onQueryResult(ResponseResult result);
}
