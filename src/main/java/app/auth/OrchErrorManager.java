/*
 * Turns server error responses into display text, backed by a cached table of per-code
 * descriptions in two languages plus a "client version low" flag per code. getErrorContent parses
 * an error body and picks one of three routes: an inline message sent with the response, fixed
 * handling for codes 1007 and 1999, or a lookup in the cached tables. When the response names a
 * resource version the tables lack, getErrorContent calls downloadErrorResources on the same
 * thread. That method fetches the resource document over HTTP and hands it to parseErrorResources,
 * which refills the three static maps. All state is static and shared, and lastResVersion marks
 * the last version that parsed successfully.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;

import app.common.PrefsUtil;
import app.ui.FeatureFlags;
import app.util.StringUtils;

import com.dalraria.CustomApplication;
import com.dalraria.R;
import com.dalraria.entity.ErrResContent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OrchErrorManager {

    /**
     * Set only after a downloaded document parses successfully, and compared with each incoming
     * version to skip repeat downloads; it starts null, so the first non-empty version always
     * differs.
     */
    public static String lastResVersion;
    /**
     * Sent as the customerId header when getErrorContent triggers a download; nothing in this
     * class assigns it.
     */
    public static String customerId;
    /**
     * Keyed by numeric error code; this map and the two below are cleared and refilled together by
     * parseErrorResources.
     */
    public static Map<Integer, String> cnDescriptions = new HashMap<>();
    public static Map<Integer, String> enDescriptions = new HashMap<>();
    public static Map<Integer, Boolean> clientVersionLowMap = new HashMap<>();


    /**
     * Expects raw to be a JSON object holding errorResourceVersion and errorResourceDownloadUrl.
     * Version and content are persisted to preferences, and lastResVersion updated, only on HTTP
     * 200 with a successful parse, so any failure leaves the old version in place and the next
     * call can retry.
     */
    public static void downloadErrorResources(String raw, String customerId, Context context) {
        if(raw == null) {
            return;
        }
        try {
            // A body that is valid JSON but not an object (an array, say) throws
            // ClassCastException, caught below.
            JSONObject obj = (JSONObject) new JSONTokener(raw).nextValue();
            String errorResourceDownloadUrl = "";
            String errorResourceVersion = "";
            if (obj.has("errorResourceVersion")
            ) {
                errorResourceVersion = obj.getString("errorResourceVersion");
            }
            if (obj.has("errorResourceDownloadUrl")) {
                errorResourceDownloadUrl = obj.getString("errorResourceDownloadUrl");
            }
            // Absent keys leave the empty default, so a missing version or URL ends the call just
            // like an empty one.
            if ("".equals(errorResourceVersion)) {
                return;
            }
            if ("".equals(errorResourceDownloadUrl)) {
                return;
            }
            if (errorResourceVersion.equals(lastResVersion)) {
                return;
            }

            HttpGet resRequest = new HttpGet(errorResourceDownloadUrl);
            AbstractHttpClient resClient = new DefaultHttpClient();
            resRequest.addHeader("sn", PrefsUtil.getSerialNumber(context));
            AppLogger.debug("DownloadAndUpdateRes customerId:" + customerId);
            resRequest.addHeader("customerId", customerId);
            HttpResponse resResponse = resClient.execute(resRequest);
            // Other status codes are dropped without logging.
            if (resResponse.getStatusLine().getStatusCode() == 200) {
                String resContent = EntityUtils.toString(resResponse.getEntity(), "UTF-8");
                if (parseErrorResources(resContent)) {
                    PrefsUtil.putString("ORCH_RES_VERSION", errorResourceVersion);
                    PrefsUtil.putString("ORCH_RES_CONTENT", resContent);
                    lastResVersion = errorResourceVersion;
                }
            }
            resClient.getConnectionManager().shutdown();
        } catch (IOException e) {
            AppLogger.error(context.getResources().getString(R.string.str_ne_down_res_error) + e.getMessage());
        } catch (JSONException | ClassCastException e) {
            // Only the JSON failures also append the raw input to the log.
            AppLogger.error(context.getResources().getString(R.string.str_ne_down_res_error) + e.getMessage() + raw);
        }
    }

    /**
     * Expects a top-level object whose values are objects with error_Code, clientVersionLow and
     * error_Desc{en, cn}, and returns false on any JSON or type error. For example,
     * {"a":{"error_Code":1201,"clientVersionLow":true,"error_Desc":{"en":" Expired ","cn":""}}}
     * gives clientVersionLowMap {1201=true}, enDescriptions {1201="Expired"} and no cn entry.
     */
    public static boolean parseErrorResources(String resContent) {
        if (cnDescriptions == null) {
            cnDescriptions = new HashMap<>();
        }
        if (enDescriptions == null) {
            enDescriptions = new HashMap<>();
        }
        if (clientVersionLowMap == null) {
            clientVersionLowMap = new HashMap<>();
        }
        // Clearing first drops codes from the previous version; when two entries share a code, the
        // one iterated later overwrites the earlier.
        cnDescriptions.clear();
        enDescriptions.clear();
        clientVersionLowMap.clear();

        try {
            JSONObject resObj = (JSONObject) new JSONTokener(resContent).nextValue();
            Iterator<String> descriptions = resObj.keys();
            while (descriptions.hasNext()) {
                String key = descriptions.next();
                // A value that is not an object throws here and aborts the whole parse with false.
                JSONObject errorObj = resObj.getJSONObject(key);
                if (errorObj.has("error_Code") && errorObj.has("clientVersionLow") && errorObj.has("error_Desc")) {
                    Integer errorCode = errorObj.getInt("error_Code");
                    Boolean clientVersionLow = errorObj.getBoolean("clientVersionLow");
                    // The flag is stored even when error_Desc lacks either language.
                    clientVersionLowMap.put(errorCode, clientVersionLow);
                    JSONObject errorDescObj = errorObj.getJSONObject("error_Desc");
                    if (errorDescObj.has("en") && errorDescObj.has("cn")) {
                        String cnDescription = errorDescObj.getString("cn");
                        String enDescription = errorDescObj.getString("en");
                        cnDescription = cnDescription.trim();
                        enDescription = enDescription.trim();
                        // Descriptions that are blank after trimming are not stored, so lookups in
                        // getErrorContent fall back to the server message.
                        if (!enDescription.isEmpty()) {
                            enDescriptions.put(errorCode, enDescription);
                        }
                        if (!cnDescription.isEmpty()) {
                            cnDescriptions.put(errorCode, cnDescription);
                        }
                    }
                }
            }
        } catch (JSONException | ClassCastException e) {
            StringUtils.logException(e, new StringBuilder(), resContent);
            return false;
        }
        return true;
    }

    /**
     * Never returns null; null or empty raw gives empty content with the flag false. Expects
     * {"code": int, "message": string, "parameters": {...}}. If parsing fails before code is read,
     * code stays -1 and the content stays empty.
     */
    public static ErrResContent getErrorContent(String raw) {
        ErrResContent errResContent =  new ErrResContent();
        if (raw == null || raw.isEmpty()) {
            errResContent.setContent("");
            errResContent.setClientVersionLow(false);
            return errResContent;
        }
        String content = "";
        int code = -1;
        Context context = CustomApplication.appContext;
        String message = "";
        AppLogger.debug("getOrchErrContent raw:" + raw);
        try {
            JSONObject obj = (JSONObject) new JSONTokener(raw).nextValue();
            code = obj.getInt("code");
            message = obj.getString("message");
            // A JSON null value prints as "null", so this skips parameters that are present but
            // null.
            if (obj.has("parameters") && !obj.get("parameters").toString().equals("null")) {
                JSONObject resourceObj = obj.getJSONObject("parameters");
                if (resourceObj.has("errorResourceVersion") && resourceObj.has("errorResourceDownloadUrl")) {
                    // The inline route needs both message and message_cn non-empty, and it returns
                    // early, so setCode and invalidReasonCode are not applied on it. Example: code
                    // 2001 with the zh_CN locale and the flag off gives "2001 " plus message_cn.
                    if (resourceObj.has("message_cn") && (!TextUtils.isEmpty(message)) && (!TextUtils.isEmpty(resourceObj.getString("message_cn")))) {
                        String cnMessage = resourceObj.getString("message_cn");
                        String language = Locale.getDefault().getLanguage();
                        String country = Locale.getDefault().getCountry();
                        AppLogger.debug("dynamic error");
                        // With the flag on, the plain message field is used whatever the locale.
                        if (FeatureFlags.enabled){
                            content = code + " " + message;
                        }
                        else if ("zh".equals(language) && "CN".equals(country)) {
                            content = code + " " + cnMessage;
                        } else {
                            content = code + " " + message;
                        }
                        // The message sent with the response is used as is.
                        errResContent.setContent(content);
                        errResContent.setClientVersionLow(false);
                        return errResContent;
                    }
                    AppLogger.debug("static error");
                    String errorResourceVersion = resourceObj.getString("errorResourceVersion");
                    String errorResourceDownloadUrl = resourceObj.getString("errorResourceDownloadUrl");
                    // A download runs when the version differs or either table is empty, provided
                    // the URL is non-empty; it performs network I/O on the calling thread, and
                    // downloadErrorResources still skips the request when the version equals
                    // lastResVersion.
                    if ((!errorResourceVersion.equals(lastResVersion) || enDescriptions == null || enDescriptions.size() == 0 || cnDescriptions == null || cnDescriptions.size() == 0) && !errorResourceDownloadUrl.isEmpty()) {
                        downloadErrorResources(resourceObj.toString(), customerId, context);
                    }
                }
                // Read on every path that does not return early, even when the resource keys are
                // absent.
                if (resourceObj.has("invalidReasonCode")) {
                    errResContent.setInvalidReasonCode(resourceObj.getInt("invalidReasonCode"));
                }
            }
        } catch (JSONException | ClassCastException e) {
            // Values read before the failure are kept; if "message" is missing, for instance, the
            // code is set and message stays "".
            StringUtils.logException(e, new StringBuilder(), raw);
        }
        errResContent.setCode(code);
        if (code == 1007) {
            // 1007 ignores the server message and uses a local string resource.
            content = StringUtils.newStringBuilder("1007 ").append(context.getString(R.string.err_response_duplicated_request_id)).toString();
            errResContent.setClientVersionLow(false);
        } else if (code == 1999) {
            // The text is cut at its first period: the message "Internal error. Retry later" gives
            // "1999 Internal error".
            content = StringUtils.concat("1999 ", message);
            int p = content.indexOf('.');
            if (p != -1) {
                content = content.substring(0, p);
            }
            errResContent.setClientVersionLow(false);
        }
        // The table lookup runs only when a code was read and no route above produced content.
        // Under zh_CN with a cn entry, the flag off picks the cn text and the flag on picks the en
        // text if present; every other case tries the en table. With no entry, the server message
        // is kept and the flag is false.
        if (code != -1 && content.isEmpty()) {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            if ("zh".equals(language) && "CN".equals(country) && cnDescriptions != null && cnDescriptions.containsKey(code)) {
                if (FeatureFlags.enabled){
                    if (enDescriptions != null && enDescriptions.containsKey(code)) {
                        message = enDescriptions.get(code);
                        Boolean clientVersionLow = clientVersionLowMap.get(code);
                        errResContent.setClientVersionLow(clientVersionLow);
                    } else {
                        errResContent.setClientVersionLow(false);
                    }
                }else {
                    message = cnDescriptions.get(code);
                    Boolean clientVersionLow = clientVersionLowMap.get(code);
                    errResContent.setClientVersionLow(clientVersionLow);
                }
            } else {
                if (enDescriptions != null && enDescriptions.containsKey(code)) {
                    message = enDescriptions.get(code);
                    Boolean clientVersionLow = clientVersionLowMap.get(code);
                    errResContent.setClientVersionLow(clientVersionLow);
                } else {
                    errResContent.setClientVersionLow(false);
                }
            }
            // 1107 shows the description without a code prefix; any other code, such as 1300 with
            // en entry "Session expired", gives "1300 Session expired".
            if (code == 1107) {
                content = message;
            } else {
                content = code + " " + message;
            }
        }
        errResContent.setContent(content);
        return errResContent;
    }

}
