/*
 * Runs the client side of an HTTP JSON auth service: it finds a customer's service address, logs
 * in by password, by an OAuth2 browser redirect or by a third-party auth code, and handles version
 * and upgrade-notice checks, password rules and reset, captcha, connection info, filter download
 * and diagnosis upload. Many public methods start a new Thread, call the blocking send and hand
 * the ResponseResult to a callback or post it to a Handler. Every request gets its headers from
 * headers or forgotPost. The address chosen by startAuth is saved as AUTHURL and CUSTOMERID, and
 * later calls derive endpoints from it with sibling and hostUrl. Static fields keep OAuth and
 * device-binding state between calls and threads.
 */
package app.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.dalraria.BaseActivity;
import com.dalraria.BaseLoginActivity;
import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ErrResContent;
import com.dalraria.entity.FirstPwdRuleArr;
import com.dalraria.entity.ResponseResult;
import com.dalraria.entity.UpgradeNoticeDto;
import com.dalraria.enums.AuthStatus;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.CaptchaRet;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.enums.OAuthDigest;
import com.dalraria.enums.OrchActionReason;
import com.dalraria.param.ValidateUserParam;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.common.PrefsUtil;
import app.controller.callback.FilterConfigCallback;
import app.controller.callback.AuthStepCallback;
import app.controller.callback.PwdRuleListCallback;
import app.controller.callback.ResponseCallback;
import app.controller.callback.SilentCallback;
import app.controller.callback.SilentListener;
import app.controller.callback.UserInfoCallback;
import app.controller.callback.ValidateUserCallback;
import app.controller.callback.ViewStateListener;
import app.ui.FeatureFlags;
import app.ui.UpgradeNoticeRunnable;

/**
 * Client of the company's auth server ("orchestrator"): org lookup, login, connection, passwords, upgrades.
 * Results reach the callers through their callbacks and Handler messages, on the calling worker thread.
 */
public class ApiClient {

    // Org lookup addresses, primary then backup; -Dorchinfo.urls=primary,backup points a run elsewhere
    public static String[] orchInfoUrls = System.getProperty("orchinfo.urls",
            "https://auth.vendor.example/api/mobile/v1/orchinfo,https://authbak.vendor.example/api/mobile/v1/orchinfo").split(",");
    /**
     * JSON text of the ssoConfig object from the latest openSso call that found one.
     */
    public static String ssoConfig;
    /**
     * Random 16-character state put into the authorize URL; openSso replaces it on every call that
     * reaches the browser step.
     */
    public static String oauthState;
    /**
     * Set only when the SSO config enables PKCE; the code_challenge sent in the URL is derived
     * from it.
     */
    public static String codeVerifier;
    /**
     * Written by openSso from the SSO config and by requestAuth from a dingConfig, so it holds
     * whichever ran last.
     */
    public static String identityProvider;
    /**
     * deviceName taken from a 401 reply whose body mentions binding; see readBinding.
     */
    public static String bindingMessage;
    /**
     * Recovery codes from the same 401 reply, one per line, each prefixed with "· ".
     */
    public static String otpRecoveryCode;

    public final Context context;
    /**
     * Shared by every DefaultHttpClient that send creates, so the timeouts set in the constructor
     * apply to each request.
     */
    public final HttpParams httpParams = new BasicHttpParams();

    public ApiClient(Context context) {
        this.context = context;
        // 15 s to open a connection and 30 s of read silence; send reports either expiry as
        // AuthStatus.TIMEOUT.
        HttpConnectionParams.setConnectionTimeout(httpParams, 15 * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
    }

    /**
     * Reply of getForgotPwdMode: code is 0 for HTTP 200, otherwise the raw HTTP or AuthStatus
     * code; content is the body as read by send.
     */
    public static class PwdModeResult {
        public Integer code;
        public String content;
    }

    /**
     * Blocking lookup. On a 200 JSON object it returns code 0 with the url field as content and
     * customerId set. Otherwise it returns the failed result unchanged, e.g. HTTP 404 stays 404,
     * and a 200 whose body is not a JSON object comes back as JSONERROR.
     */
    public static ResponseResult getOrchInfo(ApiClient model, String account, String sn, String url) {
        ResponseResult result = model.send(model.headers(new HttpPost(url), null), json("account", account, "sn", sn), null);
        JSONObject info = parse(result);
        if (info != null) {
            result = new ResponseResult(0, info.optString("url"));
            result.setCustomerId(info.optString("customerId"));
        }
        return result;
    }

    /**
     * "newest" yields an empty text; any other value, null included, is returned as it is.
     */
    public static String getUpdateDateText(String privacyVersion) {
        return "newest".equals(privacyVersion) ? "" : privacyVersion;
    }

    public void startAuth(final String customerId, final String password, final String username, final String authUrl,
                          final String token, final AuthStepCallback cb, final String validationCode,
                          final String otpMiddleToken, final boolean changePass, final LoginUIStyle uiStyle,
                          final boolean isManual, SilentListener silentListener, final Map<String, String> extraParams,
                          final AuthConfigsDto dingConfig, final ValidateUserCallback validateCallback, Object host) {
        // Everything below runs on a new worker thread, so cb and validateCallback are called off
        // the UI thread.
        new Thread(() -> {
            String sn = PrefsUtil.getSerialNumber(context);
            String url = authUrl;
            // A saved CUSTOMERID wins over the customerId argument, which is used only when
            // nothing is saved yet.
            String id = PrefsUtil.getString("CUSTOMERID", "").isEmpty() ? customerId : PrefsUtil.getString("CUSTOMERID", "");
            // The address lookup runs when no auth URL is given or the customer UI style is
            // active; otherwise the given URL is used as is.
            if (url == null || url.isEmpty() || uiStyle == LoginUIStyle.CUSTOMER_UI) {
                // Read before anything is saved, so the check below compares the lookup with the
                // address from an earlier run.
                String oldUrl = PrefsUtil.getString("AUTHURL", "");
                // The lookup always sends the typed customerId, not the saved one, and tries the
                // primary address first.
                ResponseResult orch = getOrchInfo(this, customerId, sn, orchInfoUrls[0]);
                // Any non-zero code falls back to the second address: an HTTP error, a network
                // AuthStatus or JSONERROR.
                if (orch.code != 0) {
                    AppLogger.info("orchinfo failed, trying the backup address");
                    orch = getOrchInfo(this, customerId, sn, orchInfoUrls[1]);
                }
                if (orch.code != 0) {
                    // Both lookups failed: the step reports the last failure with an empty URL.
                    cb.onAuthStepResult(AuthStep.CUSTOMERID, null, orch, customerId, password, username, "", sn);
                    return;
                }
                url = orch.content;
                id = orch.customerId;
                // Outside the customer UI, a lookup that differs from a saved address is reported
                // as ORCH_CONFIG_CHAGNE with the new URL, and AUTHURL and CUSTOMERID are left as
                // they were.
                if (uiStyle != LoginUIStyle.CUSTOMER_UI && !oldUrl.isEmpty() && !oldUrl.equals(url)) {
                    cb.onAuthStepResult(AuthStep.CUSTOMERID, null, new ResponseResult(AuthStatus.ORCH_CONFIG_CHAGNE.getValue()),
                            id, password, username, url, sn);
                    return;
                }
                // Saved only after the change check passes, so later calls that read AUTHURL use
                // the accepted address.
                PrefsUtil.putString("AUTHURL", url);
                PrefsUtil.putString("CUSTOMERID", id);
                // In the customer UI the flow stops after fetching the auth methods; login is not
                // started here.
                if (uiStyle == LoginUIStyle.CUSTOMER_UI) {
                    ResponseResult result = send(headers(new HttpPost(sibling(url, "authmethod")), null), json("customerId", id), null);
                    AuthMethod method = gson(result, AuthMethod.class);
                    // method is null when the reply is not a 200 JSON object; the callback then
                    // gets that failure code instead of SWITCH_TO_LOCAL_UI.
                    if (method != null) {
                        PrefsUtil.putString("EnableForgetPassword", method.isEnableForgetPassword() ? "1" : "0");
                        cb.setForgetPasswordEnabled(method.isEnableForgetPassword());
                        result = new ResponseResult(AuthStatus.SWITCH_TO_LOCAL_UI.getValue());
                    }
                    cb.onAuthStepResult(AuthStep.CUSTOMERID, method, result, id, password, username, url, sn);
                    return;
                }
            }
            ValidateUserParam param = new ValidateUserParam(id, password, username, url, token, cb, "", validationCode,
                    otpMiddleToken, changePass, uiStyle, isManual, extraParams, dingConfig);
            // With a validateCallback the version check runs first and the login parameters travel
            // on in param; without one, login starts at once.
            if (validateCallback != null) {
                checkUpdate(id, PrefsUtil.getVersionName(context), url, validateCallback, param);
            } else {
                // login starts a second thread of its own; the id argument is always empty from
                // this path.
                login(url, uiStyle, id, isManual, cb, "", token, changePass, password, username, validationCode,
                        otpMiddleToken, extraParams, dingConfig);
            }
        }).start();
    }

    public void login(final String authUrl, final LoginUIStyle uiStyle, final String customerId, boolean isManual,
                      final AuthStepCallback cb, final String id, final String token, final boolean changePass,
                      final String password, final String username, final String validationCode,
                      final String otpMiddleToken, final Map<String, String> extraParams, final AuthConfigsDto dingConfig) {
        // SSO style opens the browser and reports the OAUTH2 step; every other style posts
        // credentials and reports DingAUTH when a dingConfig is given, else USER.
        new Thread(() -> {
            String sn = PrefsUtil.getSerialNumber(context);
            if (uiStyle == LoginUIStyle.SSO) {
                cb.onAuthStepResult(AuthStep.OAUTH2, null, openSso(authUrl, customerId), customerId, password, username, authUrl, sn);
                return;
            }
            ResponseResult result = requestAuth(authUrl, username, password, customerId, sn, validationCode, otpMiddleToken,
                    token, id, dingConfig, changePass, extraParams, cb);
            cb.onAuthStepResult(dingConfig != null ? AuthStep.DingAUTH : AuthStep.USER, null, result, customerId, password,
                    username, authUrl, sn);
        }).start();
    }

    /**
     * Blocking. It returns code 0 for HTTP 200 and CLIENT_VERSION_LOW when the error body says so;
     * any other code passes through.
     */
    public ResponseResult requestAuth(String authUrl, String username, String password, String customerId, String sn,
                                      String validationCode, String middleToken, String token, String id,
                                      AuthConfigsDto dingConfig, boolean changePass, Map<String, String> extraParams,
                                      AuthStepCallback cb) {
        OrchErrorManager.customerId = customerId;
        // Null arguments produce no key at all, because json skips nulls.
        JSONObject body = json("customerId", customerId, "username", username, "password", password, "sn", sn,
                "validationCode", validationCode, "middleToken", middleToken, "appVersion", PrefsUtil.getVersionName(context));
        HttpPost post = headers(new HttpPost(authUrl), token);
        if (extraParams != null) {
            // extraParams are added after the base fields, so an entry with the same key, such as
            // "username", replaces the base value.
            for (Map.Entry<String, String> entry : extraParams.entrySet()) {
                put(body, entry.getKey(), entry.getValue());
            }
            if (extraParams.containsKey("identityProvider")) {
                post.addHeader("identityProvider", extraParams.get("identityProvider"));
            }
        }
        // dingConfig fields are put last, so its authCode and identityProvider replace any same
        // keys from extraParams.
        if (dingConfig != null) {
            identityProvider = dingConfig.getIdentityProvider();
            put(body, "authCode", dingConfig.getAuthCode());
            put(body, "identityProvider", identityProvider);
        }
        ResponseResult result = send(post, body, null);
        if (result.code == 200) {
            result.code = 0;
        } else if (result.errResContent != null && result.errResContent.isClientVersionLow()) {
            cb.showErrorMessage(result.content);
            result.code = AuthStatus.CLIENT_VERSION_LOW.getValue();
        }
        return result;
    }

    // Keeps the session of a saved login alive
    public void requestLogin(String username, String token, SilentCallback listener) {
        // Built from the saved AUTHURL and CUSTOMERID; the result is only logged and nothing
        // reaches the caller.
        ResponseResult result = send(headers(new HttpPost(sibling(PrefsUtil.getString("AUTHURL", ""), "heartbeat")), token),
                json("customerId", PrefsUtil.getString("CUSTOMERID", ""), "username", username), null);
        AppLogger.debug("silent login of " + username + ": " + result.code);
    }

    /**
     * Blocking. It returns the failure of the auth-method request, an INVALID_CODE_* status when
     * the PKCE settings are unusable, or OPEN_BROWSER once the authorize URL has been handed to a
     * browser.
     */
    ResponseResult openSso(String authUrl, String customerId) {
        ResponseResult result = send(headers(new HttpPost(sibling(authUrl, "authmethod")), null), json("customerId", customerId), null);
        JSONObject method = parse(result);
        JSONObject config = method == null ? null : method.optJSONObject("ssoConfig");
        if (config == null) {
            // A failed or non-JSON reply is returned as it is; a JSON reply without ssoConfig
            // becomes JSONERROR with the body as content.
            return method == null ? result : new ResponseResult(AuthStatus.JSONERROR.getValue(), result.content);
        }
        ssoConfig = config.toString();
        identityProvider = config.optString("identityProvider");
        oauthState = randomText(16);
        Uri.Builder uri = Uri.parse(config.optString("authorizeUrl")).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", config.optString("clientId"))
                .appendQueryParameter("redirect_uri", FeatureFlags.enabled ? "com.dalraria://redirect" : "com.dalraria.appex://redirect")
                .appendQueryParameter("scope", config.optString("scope"))
                .appendQueryParameter("state", oauthState)
                .appendQueryParameter("identityProvider", identityProvider);
        if (config.optBoolean("pkceEnable")) {
            // The length defaults to 64 and must lie within the 43–128 range that PKCE allows; 40,
            // for example, returns INVALID_CODE_LENGTH with content "40".
            int length = config.optInt("codeVerifierLength", 64);
            if (length < 43 || length > 128) {
                return new ResponseResult(AuthStatus.INVALID_CODE_LENGTH.getValue(), String.valueOf(length));
            }
            codeVerifier = randomText(length);
            // A missing method defaults to the value of OAuthDigest.SHA256.
            String digest = config.optString("codeChallengeMethod", OAuthDigest.SHA256.getValue());
            // Starting from the verifier itself covers the plain method, which needs no
            // transformation.
            String challenge = codeVerifier;
            try {
                if (OAuthDigest.SHA256.getValue().equals(digest)) {
                    // S256: the SHA-256 of the ASCII verifier, base64url-encoded without padding;
                    // the 32-byte digest always gives 43 characters.
                    challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                            MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII)));
                } else if (!OAuthDigest.PLAIN.getValue().equals(digest)) {
                    // Any name other than the two known methods ends in INVALID_CODE_CHALLENGE,
                    // with that name as content.
                    throw new NoSuchAlgorithmException(digest);
                }
            } catch (NoSuchAlgorithmException e) {
                return new ResponseResult(AuthStatus.INVALID_CODE_CHALLENGE.getValue(), e.getMessage());
            }
            // The method name is derived from the result: a challenge equal to the verifier is
            // sent as plain, otherwise as S256.
            uri.appendQueryParameter("code_challenge", challenge)
                    .appendQueryParameter("code_challenge_method", challenge.equals(codeVerifier) ? "plain" : "S256");
        }
        BaseLoginActivity.ssoPending = true;
        // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity, and Android
        // refuses to start an activity from any other context without it.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Only the browser launch is reported here; the login itself does not finish in this call.
        return new ResponseResult(AuthStatus.OPEN_BROWSER.getValue());
    }

    public void checkUpdate(final String customerId, final String appVersion, final String authUrl,
                            final ValidateUserCallback cb, final ValidateUserParam param) {
        // On failure the callback gets the send or parse code and false as its last argument; on
        // success it gets 0, the upgrade fields and true.
        new Thread(() -> {
            ResponseResult result = send(headers(new HttpPost(sibling(authUrl, "version")), null),
                    json("customerId", customerId, "appVersion", appVersion), null);
            JSONObject info = parse(result);
            if (info == null) {
                cb.onValidateUser(result.code, customerId, authUrl, false, "", null, "", false, param);
                return;
            }
            // optInt gives 0 when the interval is missing; the check time is saved next to it.
            PrefsUtil.putString("UPDATE_INTERVAL", String.valueOf(info.optInt("interval")));
            PrefsUtil.putString("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis()));
            cb.onValidateUser(0, customerId, authUrl, info.optBoolean("forceUpgrade"), info.optString("releaseNotes"),
                    info.isNull("newVersion") ? null : info.optString("newVersion"), info.optString("downloadUrl"), true, param);
        }).start();
    }

    // HTTP 502: the orchestrator is being upgraded; shows its notice, else the update failure
    public void handleGatewayError(final String customerId, final String authUrl, final BaseActivity activity) {
        new Thread(() -> {
            UpgradeNoticeDto notice = fetchNotice(authUrl, customerId);
            if (notice != null) {
                activity.runOnUiThread(new UpgradeNoticeRunnable(activity, notice, true));
            } else {
                // showCheckFailed is called directly on this worker thread, while the notice is
                // posted with runOnUiThread.
                activity.showCheckFailed();
            }
        }).start();
    }

    /**
     * Blocking. It returns null on a failed request, a non-JSON body or a reply without a notice
     * object; the interval and time are saved whenever the body parses.
     */
    public UpgradeNoticeDto fetchNotice(String authUrl, String customerId) {
        // hostUrl keeps only the part of authUrl before "/api", so the v2 path is reached from a
        // v1 auth URL.
        ResponseResult result = send(headers(new HttpPost(hostUrl(authUrl, "api/mobile/v2/notice")), null),
                json("customerId", customerId), null);
        JSONObject info = parse(result);
        if (info == null) {
            return null;
        }
        PrefsUtil.putString("NOTICE_TIME", String.valueOf(info.optInt("interval")));
        PrefsUtil.putString("LAST_NOTICE_TIME", String.valueOf(System.currentTimeMillis()));
        JSONObject notice = info.optJSONObject("notice");
        // The notice is wrapped in a synthetic 200 result because gson converts only results with
        // code 200.
        return notice == null ? null : gson(new ResponseResult(200, notice.toString()), UpgradeNoticeDto.class);
    }

    public void requestPwdRule(final String authUrl, final String customerId, final PwdRuleListCallback cb) {
        new Thread(() -> {
            // Uses the saved TOKEN rather than a token argument.
            ResponseResult result = send(headers(new HttpPost(sibling(authUrl, "pwdrule")), PrefsUtil.getString("TOKEN", "")),
                    json("customerId", customerId), null);
            FirstPwdRuleArr rules = gson(result, FirstPwdRuleArr.class);
            // On failure the callback gets an empty FirstPwdRuleArr, never null, together with the
            // real code and content.
            cb.onRuleListLoaded(rules != null ? rules : new FirstPwdRuleArr(), result.code, result.content);
        }).start();
    }

    public void changePassword(final String url, final String oldPassword, final String newPassword, final String token,
                               final String customerId, final ResponseCallback cb) {
        // Posts to url as given, not to a sibling endpoint, and hands over the raw result, so
        // success arrives as 200 rather than 0.
        new Thread(() -> cb.onResponse(send(headers(new HttpPost(url), token),
                json("customerId", customerId, "oldPassword", oldPassword, "newPassword", newPassword), null))).start();
    }

    public PwdModeResult getForgotPwdMode(String authUrl, String customerId) {
        ResponseResult result = send(forgotPost(sibling(authUrl, "forgotpassword/config"), customerId, null),
                json("customerId", customerId), null);
        PwdModeResult mode = new PwdModeResult();
        mode.code = result.code == 200 ? 0 : result.code;
        mode.content = result.content;
        return mode;
    }

    /**
     * Blocking. Every outcome except CAPTCHA_NOT_SUPPORT also posts one message to handler.
     */
    public CaptchaRet checkCaptcha(String authUrl, String customerId, String forgetToken, Handler handler) {
        ResponseResult result = send(forgotPost(hostUrl(authUrl, "api/mobile/graphCaptcha/get"), customerId, forgetToken),
                json("customerId", customerId), null);
        JSONObject captcha = parse(result);
        // A parsed reply with enable false returns before any message is posted.
        if (captcha != null && !captcha.optBoolean("enable")) {
            return CaptchaRet.CAPTCHA_NOT_SUPPORT;
        }
        Bundle data = new Bundle();
        data.putInt("code", result.code);
        data.putString("content", result.content);
        data.putString("url", authUrl);
        data.putString("customerId", customerId);
        // The step, refresh token and image keys exist only on success; on failure the bundle
        // carries just code, content, url and customerId.
        if (captcha != null) {
            data.putString("step", "GET_CAPTCHA");
            data.putString("refreshToken", captcha.optString("forgetToken"));
            // optString gives "" for a missing image, which decodes to an empty byte array.
            data.putByteArray("image", Base64.getDecoder().decode(captcha.optString("image")));
        }
        Message msg = handler.obtainMessage(12304);
        msg.setData(data);
        handler.sendMessage(msg);
        return captcha != null ? CaptchaRet.CAPTCHA_SUCCESS : CaptchaRet.CAPTCHA_FAIL;
    }

    public void refreshCaptcha(final String captchaToken, final Handler handler) {
        new Thread(() -> {
            // Uses the saved AUTHURL and CUSTOMERID. Any result other than success adds an empty
            // message after whatever checkCaptcha posted; for CAPTCHA_NOT_SUPPORT that is the only
            // message.
            if (checkCaptcha(PrefsUtil.getString("AUTHURL", ""), PrefsUtil.getString("CUSTOMERID", ""), captchaToken, handler)
                    != CaptchaRet.CAPTCHA_SUCCESS) {
                handler.sendEmptyMessage(12305);
            }
        }).start();
    }

    public void sendResetCode(final String url, final String customerId, final String username, String phoneOrMailbox,
                              final boolean isPhone, final String middleToken, final Handler handler, boolean resend) {
        // The reply reaches handler through sendResult with type SEND_SMS, whether isPhone is true
        // or false.
        new Thread(() -> sendResult(handler, send(forgotPost(sibling(url, "forgotpassword/sendcode"), customerId, null),
                json("customerId", customerId, "username", username, "isPhone", isPhone, "middleToken", middleToken), null),
                "SEND_SMS", isPhone)).start();
    }

    public void resetPassword(final String url, String phoneOrMailbox, final boolean isPhone, final String customerId,
                              final String username, final String newPassword, final String verifyCode,
                              final String middleToken, final int failCount, final Handler handler) {
        // failCount is sent as a JSON number; the reply goes to handler with type RESET_PASSWORD.
        new Thread(() -> sendResult(handler, send(forgotPost(sibling(url, "forgotpassword/reset"), customerId, null),
                json("customerId", customerId, "username", username, "newPassword", newPassword, "verifyCode", verifyCode,
                        "middleToken", middleToken, "failCount", failCount), null),
                "RESET_PASSWORD", isPhone)).start();
    }

    public void sendVerification(final String url, final int customerId, final String username, final String phoneNumber,
                                 final boolean isPhone, final String middleToken, String extra, final Handler handler,
                                 Object host, boolean resend) {
        // customerId is sent as a string although it arrives as an int; the message carries a null
        // type.
        new Thread(() -> sendResult(handler, send(headers(new HttpPost(url), null), json("customerId", String.valueOf(customerId),
                "username", username, "phoneNumber", phoneNumber, "middleToken", middleToken), null), null, isPhone)).start();
    }

    public void connect(final String url, final String token, final String customerId, final String appVersion,
                        final OrchActionReason reason, final ViewStateListener listener, final UserInfoCallback cb) {
        new Thread(() -> {
            // Set before the request on each connect, as requestAuth also does.
            OrchErrorManager.customerId = customerId;
            ResponseResult result = send(headers(new HttpPost(url), token), json("customerId", customerId,
                    "sn", PrefsUtil.getSerialNumber(context), "appVersion", appVersion,
                    "mobileActionLogType", reason == null ? null : reason.getValue()), listener);
            JSONObject info = parse(result);
            if (info == null) {
                // Failure: the result carries the send or parse code, and every other argument is
                // null or false.
                cb.onUserInfoLoaded(result, null, null, null, null, null, null, null, null, null, null, null, null, false);
                return;
            }
            // Success is reported as 0, as in requestAuth.
            result.code = 0;
            PrefsUtil.putString("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
            // integer and text give null for keys that are missing or JSON null; optJSONArray
            // gives null for a missing or non-array value.
            cb.onUserInfoLoaded(result, integer(info, "customerId"), text(info, "commAddr"), integer(info, "cpeId"),
                    integer(info, "orchId"), text(info, "filterUrl"), text(info, "templateName"), integer(info, "templateId"),
                    text(info, "filterVersion"), integer(info, "filterRevision"), text(info, "commName"),
                    info.optJSONArray("bakCommAddr"), info.optJSONArray("additiveAddrs"), info.optBoolean("rebuildSessionConf"));
        }).start();
    }

    public void fetchFilter(final String newFilterVersion, final String filterKey, final FilterConfigCallback cb) {
        new Thread(() -> {
            // A GET of filterKey as a URL, with no body; send requires a null body for a GET.
            ResponseResult result = send(headers(new HttpGet(filterKey), PrefsUtil.getString("TOKEN", "")), null, null);
            if (result.code == 200) {
                result.code = 0;
            }
            cb.onFilterLoaded(result, newFilterVersion, null);
        }).start();
    }

    public Pair<Boolean, Integer> uploadDiagnosis(String url, String token, String customerId, int cpeId, String fileName,
                                                  long length, String zipPath, boolean needPing, ViewStateListener listener) {
        ResponseResult result = send(headers(new HttpPost(url), token), json("customerId", customerId, "cpeId", cpeId,
                "fileName", fileName, "fileSize", length, "needPing", needPing), null);
        JSONObject target = parse(result);
        if (target != null) {
            // Second step: the zip is PUT to the URL returned by the first request. When the first
            // step fails, that failure is what the checks below see.
            HttpPut put = headers(new HttpPut(target.optString("url")), token);
            put.setEntity(new FileEntity(new File(zipPath)));
            result = send(put, null, null);
        }
        // a revoked session: the screen's own answer, by the orch's invalidReasonCode
        if (result.code == 401 && listener != null) {
            int reason = result.getInvalidReasonCode();
            // Reasons other than 1, 3 and 5, including a missing code, end in onInvalidToken.
            if (reason == 1) listener.onChangePassword();
            else if (reason == 3) listener.onForceOffline();
            else if (reason == 5) listener.onLdapChange();
            else listener.onInvalidToken();
        }
        // The flag is true only for a final HTTP 200; the code is returned either way, e.g.
        // JSONERROR when the first reply was not a JSON object.
        return new Pair<>(result.code == 200, result.code);
    }

    <T extends HttpRequestBase> T headers(T request, String token) {
        request.addHeader("content-type", "application/json");
        request.addHeader("sn", PrefsUtil.getSerialNumber(context));
        request.addHeader("type", "android");
        // An empty token, such as an unset saved TOKEN, sends no auth header at all.
        if (token != null && !token.isEmpty()) {
            request.addHeader("X-LW-AUTH-HEADER", token);
        }
        return request;
    }

    /**
     * Request used by the password-reset flow: the standard headers plus customerId as a header,
     * and the reset token only when it is non-empty.
     */
    HttpPost forgotPost(String url, String customerId, String forgetToken) {
        HttpPost post = headers(new HttpPost(url), null);
        post.addHeader("customerId", customerId);
        if (forgetToken != null && !forgetToken.isEmpty()) {
            post.addHeader("X-LW-FORGOTPASSWORD-TOKEN", forgetToken);
        }
        return post;
    }

    // HTTP status and body, the error body read through OrchErrorManager, or the AuthStatus of a failure
    ResponseResult send(HttpRequestBase request, JSONObject body, ViewStateListener listener) {
        ResponseResult result = new ResponseResult();
        // A new client is built for each call and shut down in finally, so its connections are
        // released on both success and failure.
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        try {
            if (body != null) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body.toString(), "UTF-8"));
            }
            HttpResponse response = client.execute(request);
            result.code = response.getStatusLine().getStatusCode();
            // A reply without an entity is read as an empty text.
            String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            Header logHeader = response.getFirstHeader("orch-logfile");
            if (result.code == 200) {
                result.content = text;
                if (listener != null && logHeader != null && "true".equals(logHeader.getValue())) {
                    DiagnosisManager.startDiagnosis(context.getApplicationContext(), true, false, listener);
                }
            } else if (result.code != 502 && !text.isEmpty()) {
                ErrResContent error = OrchErrorManager.getErrorContent(text);
                result.content = error.getContent();
                result.errResContent = error;
                // A 401 whose body contains "binding" also fills bindingMessage and
                // otpRecoveryCode.
                if (result.code == 401 && text.contains("binding")) {
                    readBinding(text);
                }
            }
        } catch (UnknownHostException e) {
            // These exception types are subclasses of IOException and must be caught before it;
            // each maps to its own AuthStatus, and only the generic case below keeps a message.
            result.code = AuthStatus.UNKNOWNHOST.getValue();
        } catch (ConnectException e) {
            result.code = AuthStatus.CONNECTERROR.getValue();
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            result.code = AuthStatus.TIMEOUT.getValue();
        } catch (IOException e) {
            result.code = AuthStatus.UNKNOWNERROR.getValue();
            result.content = PrefsUtil.safeMessage(e.getMessage());
        } finally {
            client.getConnectionManager().shutdown();
        }
        // Every non-200 outcome, network failures included, is logged with its URI.
        if (result.code != 200) {
            AppLogger.debug(request.getURI() + " -> " + result);
        }
        return result;
    }

    static void readBinding(String text) {
        // Wrapped as a 200 result so that parse accepts the raw error text.
        JSONObject parameters = parse(new ResponseResult(200, text));
        parameters = parameters == null ? null : parameters.optJSONObject("parameters");
        // Without a parameters object both fields keep their earlier values.
        if (parameters != null) {
            bindingMessage = parameters.optString("deviceName");
            JSONArray codes = parameters.optJSONArray("otpRecoverCode");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; codes != null && i < codes.length(); i++) {
                // A bullet before each code and a line break between codes: ["a","b"] gives "·
                // a\n· b"; no codes gives "".
                sb.append(i == 0 ? "· " : "\n· ").append(codes.optString(i));
            }
            otpRecoveryCode = sb.toString();
        }
    }

    /**
     * Posts code, content, type and isPhone under one shared message what value; receivers tell
     * the replies apart by type.
     */
    void sendResult(Handler handler, ResponseResult result, String type, boolean isPhone) {
        Bundle data = new Bundle();
        data.putInt("code", result.code);
        data.putString("content", result.content);
        data.putString("type", type);
        data.putBoolean("isPhone", isPhone);
        Message msg = handler.obtainMessage(12288);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    // The JSON body of a 200 result; a body that is no JSON object turns the result into JSONERROR
    static JSONObject parse(ResponseResult result) {
        // Any code but 200 yields null, including a result that a caller has already rewritten to
        // 0.
        if (result.code != 200) {
            return null;
        }
        try {
            // A body that is a JSON array, e.g. "[1]", fails the cast and becomes JSONERROR, as
            // does an empty body, which nextValue rejects.
            return (JSONObject) new JSONTokener(result.content).nextValue();
        } catch (JSONException | ClassCastException e) {
            result.code = AuthStatus.JSONERROR.getValue();
            return null;
        }
    }

    /**
     * Checks the body with parse first, so anything that is not a 200 JSON object returns null
     * before Gson runs; a Gson mapping failure also becomes JSONERROR.
     */
    static <T> T gson(ResponseResult result, Class<T> type) {
        if (parse(result) == null) {
            return null;
        }
        try {
            return GsonHolder.getGson().fromJson(result.content, type);
        } catch (JsonParseException e) {
            result.code = AuthStatus.JSONERROR.getValue();
            return null;
        }
    }

    /**
     * Takes keys and values in turn; a trailing key without a value is ignored. A null value puts
     * nothing, since Android's JSONObject.put removes the mapping, so json("a", 1, "b", null)
     * gives {"a":1}.
     */
    static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(json, (String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    /**
     * A value JSONObject rejects, such as a NaN double, is logged and left out of the body.
     */
    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AppLogger.error(e.getMessage());
        }
    }

    static Integer integer(JSONObject json, String key) {
        // optInt coerces numeric strings and gives 0 for values that are not numbers.
        return json.isNull(key) ? null : json.optInt(key);
    }

    static String text(JSONObject json, String key) {
        // optString turns numbers and booleans into their text.
        return json.isNull(key) ? null : json.optString(key);
    }

    // The sibling endpoint: the auth URL with its last path segment replaced
    static String sibling(String authUrl, String name) {
        // Cuts at the last slash: "a/b/login" with "heartbeat" gives "a/b/heartbeat"; a URL with
        // no slash gets "/heartbeat" appended.
        int index = authUrl.lastIndexOf("/");
        return (index != -1 ? authUrl.substring(0, index) : authUrl) + "/" + name;
    }

    static String hostUrl(String authUrl, String path) {
        // Cuts at the first "/api": "x/api/mobile/v1/login" with "api/mobile/v2/notice" gives
        // "x/api/mobile/v2/notice"; without "/api" the whole URL is kept and a slash is added if
        // needed.
        int index = authUrl.indexOf("/api");
        String host = index != -1 ? authUrl.substring(0, index) : authUrl;
        return (host.endsWith("/") ? host : host + "/") + path;
    }

    /**
     * Letters and digits only, drawn with SecureRandom, which suits both the OAuth state and a
     * PKCE verifier; a length of 0 gives "".
     */
    static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
