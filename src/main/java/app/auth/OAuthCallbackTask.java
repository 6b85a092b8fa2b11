/*
 * Handles the browser redirect at the end of an OAuth2 sign-in. It reads the SSO settings from
 * ApiClient.ssoConfig, checks the returned URL for the state value and for an authorization code,
 * and exchanges that code through model.requestAuth against the auth URL stored under "AUTHURL".
 * Each path through run ends in one callback.onAuthStepResult call with AuthStep.OAUTH2. The
 * ResponseResult code in that call tells which case occurred: a JSON error, no result, an invalid
 * state, an OAuth2 failure, or the outcome of the exchange.
 */
package app.auth;

import com.dalraria.R;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.ui.FeatureFlags;
import app.controller.callback.AuthStepCallback;
import app.common.PrefsUtil;

/**
 * OAuth回调时登录请求的task。
 */
public class OAuthCallbackTask implements Runnable {

    public final ApiClient model;

    /**
     * Receives the outcome of every path, and is also handed to requestAuth.
     */
    public final AuthStepCallback callback;

    public final String customerId;

    /**
     * The redirect URL the browser returned. It must not be null, since isEmpty and contains are
     * called on it.
     */
    public final String returnUrl;

    public OAuthCallbackTask(ApiClient model, AuthStepCallback callback, String customerId, String returnUrl) {
        this.model = model;
        this.callback = callback;
        this.customerId = customerId;
        this.returnUrl = returnUrl;
    }

    @Override
    public void run() {
        boolean ssoCodeJsonParseSuccess = false;
        ResponseResult result;

        final String serialNumber = PrefsUtil.getSerialNumber(model.context);
        // 获取回调参数
        // 授权码key
        String authCodeKey = "";
        // 出错key
        String authCodeErrKey = "";
        //认证URL
        String authUrl = PrefsUtil.getString("AUTHURL", "");
        // 是否采用state参数
        boolean stateEnable = false;
        // 是否是pkce模式
        boolean pkceSupport = false;
        try {
            // ssoConfig must parse as a JSON object; anything else throws ClassCastException,
            // which is reported the same way as a JSON syntax error.
            JSONObject ssoCodeInfo = (JSONObject) new JSONTokener(ApiClient.ssoConfig).nextValue();
            JSONObject authCodeConfigJson = null;

            // PKCE stays off when pkceEnable is absent or false.
            if (ssoCodeInfo.has("pkceEnable") && ssoCodeInfo.getBoolean("pkceEnable")) {
                pkceSupport = true;
            }

            // If authCodeConfig is absent, the parse flag stays false and run reports JSONERROR
            // through the final else branch.
            if (ssoCodeInfo.has("authCodeConfig"))
                authCodeConfigJson = ssoCodeInfo.getJSONObject("authCodeConfig");
            AppLogger.debug("sso authCodeConfig：" + authCodeConfigJson);
            if (authCodeConfigJson != null) {
                // Missing keys stay as "". An empty authCodeKey makes the later contains check
                // true for every URL.
                if (authCodeConfigJson.has("responseCodeKey"))
                    authCodeKey = authCodeConfigJson.getString("responseCodeKey");
                if (authCodeConfigJson.has("responseErrorKey"))
                    authCodeErrKey = authCodeConfigJson.getString("responseErrorKey");
                // 获取state参数
                JSONObject stateParam = null;
                if (authCodeConfigJson.has("stateParam"))
                    stateParam = authCodeConfigJson.getJSONObject("stateParam");
                // 取回state
                if (stateParam != null)
                    stateEnable = stateParam.toString().contains("%state");
                else
                    stateEnable = false;
                ssoCodeJsonParseSuccess = true;
            }
        } catch (JSONException e) {
            // Both catch blocks report JSONERROR, with the raw config string as content.
            callback.onAuthStepResult(AuthStep.OAUTH2, null,
                    new ResponseResult(AuthStatus.JSONERROR.getValue(),
                            ApiClient.ssoConfig), customerId,
                    "", "", "", serialNumber);
            return;
        } catch (ClassCastException e) {
            callback.onAuthStepResult(AuthStep.OAUTH2, null,
                    new ResponseResult(AuthStatus.JSONERROR.getValue(),
                            ApiClient.ssoConfig), customerId,
                    "", "", "", serialNumber);
            return;
        }
        // parse 成功后才处理后续逻辑
        if (ssoCodeJsonParseSuccess) {
            AppLogger.debug("sso retUrl:" + returnUrl);
            // An empty return URL means the browser gave back no result.
            if (returnUrl.isEmpty()) {
                callback.onAuthStepResult(AuthStep.OAUTH2, null,
                        new ResponseResult(
                                AuthStatus.NO_RESULT_RETURN_BROWSER.getValue()),
                        customerId,
                        "", "", "", serialNumber);
                return;
            }

            if (stateEnable) {
                // The state check is a substring match: the URL passes if ApiClient.oauthState
                // appears anywhere in it.
                if (!returnUrl.contains(ApiClient.oauthState)) {
                    callback.onAuthStepResult(AuthStep.OAUTH2, null,
                            new ResponseResult(
                                    AuthStatus.INVALID_STATE_PARAM
                                            .getValue()),
                            customerId,
                            "", "", authUrl,
                            serialNumber);
                    return;
                }
            }

            // 请求认证接口，传授权码参数
            AppLogger.debug("sso authCodeKey：" + authCodeKey);
            // The key only has to appear somewhere in the URL for the code path to be chosen;
            // otherwise the URL is treated as an error redirect.
            if (returnUrl.contains(authCodeKey)) {

                String authCode = PrefsUtil.getUrlParam(returnUrl, authCodeKey);
                AppLogger.debug("sso authCode：" + authCode);
                // The key was present but carried no value, which is reported as no result.
                if (!authCode.isEmpty()) {
                    HashMap<String, String> authParams = new HashMap<String, String>();

					// The stored code verifier is sent only in PKCE mode.
					if (pkceSupport) {
						// pkce模式添加code verifier
						authParams.put("codeVerifier", ApiClient.codeVerifier);
					}

                    authParams.put("authorizationCode", authCode);
                    // The redirect URI sent with the exchange depends on FeatureFlags.enabled.
                    if (FeatureFlags.enabled) {
                        authParams.put("redirectUri", "com.dalraria://redirect");
                    } else {
                        authParams.put("redirectUri", "com.dalraria.appex://redirect");
                    }

                    authParams.put("identityProvider", ApiClient.identityProvider);
                    AppLogger.debug("sso begin request auth interface");
                    // Only authParams and the identifiers carry data for the exchange; its result
                    // goes to the callback together with authUrl.
                    result = model.requestAuth(authUrl, "", "", customerId,
                            serialNumber, "", "", "", "", null, false,
                            authParams, callback);
                    callback.onAuthStepResult(AuthStep.OAUTH2, null, result,
                            customerId,
                            "", "", authUrl, serialNumber);
                    return;
                } else {
                    callback.onAuthStepResult(AuthStep.OAUTH2, null,
                            new ResponseResult(
                                    AuthStatus.NO_RESULT_RETURN_BROWSER
                                            .getValue()),
                            customerId,
                            "", "", "", serialNumber);
                    return;
                }

            } else {
                AppLogger.debug("sso authCodeErrKey：" + authCodeErrKey);
                // Uses the provider's error value from the URL, or a localized sign-in failure
                // text when that value is empty.
                String errMessage = PrefsUtil.getUrlParam(returnUrl, authCodeErrKey);
                if (errMessage.isEmpty()) {
                    errMessage = model.context.getString(R.string.sso_login_failed);
                }
                AppLogger.debug("sso req Err：" + errMessage);
                callback.onAuthStepResult(AuthStep.OAUTH2, null, new ResponseResult(
                        AuthStatus.OAUTH2_FAILED
                                .getValue(),
                        errMessage),
                        customerId, "", "", "", serialNumber);
                return;
            }
        } else {
            // Reached when ssoConfig parsed but had no authCodeConfig.
            AppLogger.debug("sso parse json fail");
            callback.onAuthStepResult(AuthStep.OAUTH2, null, new ResponseResult(
                    AuthStatus.JSONERROR
                            .getValue(),
                    ApiClient.ssoConfig),
                    customerId, "", "", "", serialNumber);
            return;
        }
    }
}
