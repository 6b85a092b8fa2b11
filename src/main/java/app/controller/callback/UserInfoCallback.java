/*
 * Declares the single callback that delivers loaded user information: a response result plus
 * customer, address, template and filter values, and a session rebuild flag.
 */
package app.controller.callback;

import com.dalraria.entity.ResponseResult;

import org.json.JSONArray;

public interface UserInfoCallback {
    /**
     * The boxed Integer parameters can arrive as null, unlike the primitive boolean at the end.
     */
    void onUserInfoLoaded(ResponseResult result,
                          Integer customerId,
                          String commAddr,
                          Integer cpeId,
                          Integer orchId,
                          String filterKey,
                          String templateName,
                          Integer templateId,
                          String filterVersion,
                          Integer filterRevision,
                          String commName,
                          JSONArray bakCommAddrs,
                          JSONArray additiveAddrs,
                          boolean rebuildSessionConf);
}
