/*
 * Declares one callback that reports a user-validation outcome with upgrade details and the
 * parameters used.
 */
package app.controller.callback;

import com.dalraria.param.ValidateUserParam;

public interface ValidateUserCallback {
    void onValidateUser(int code, String customerId, String url, boolean forceUpgrade, String releaseNotes, String newVersion, String downloadUrl, boolean requestOk, ValidateUserParam param);
}
