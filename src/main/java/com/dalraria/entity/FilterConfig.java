/*
 * Parses a JSON filter configuration into four string lists, for IP white and black sets and app
 * domain white and black lists, plus an app list mode. parseJsonToObj is the only method that
 * fills them: it clears the lists, fills them from the JSON and returns whether parsing finished.
 * On failure the lists may hold whatever was added before the error, while rawJson and appListMode
 * keep their earlier values.
 */
package com.dalraria.entity;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("unused")
public class FilterConfig {
    public List<String> ipWhiteList = new ArrayList<>();
    public List<String> ipBlackList = new ArrayList<>();
    public List<String> appWhiteList = new ArrayList<>();
    public List<String> appBlackList = new ArrayList<>();

    public int appListMode;

    public String rawJson;

    public List<String> getAppBlackList() {
        return appBlackList;
    }

    public int getAppListMode() {
        return appListMode;
    }

    public List<String> getAppWhiteList() {
        return appWhiteList;
    }

    public List<String> getIpBlackList() {
        return ipBlackList;
    }

    public List<String> getIpWhiteList() {
        return ipWhiteList;
    }

    public String getRawJson() {
        return rawJson;
    }

    public boolean parseJsonToObj(String rawFilterConfig) {
        ipWhiteList.clear();
        ipBlackList.clear();
        appWhiteList.clear();
        appBlackList.clear();
        boolean succeeded = false;
        try {
            // The top-level value must be a JSON object; an array or other value raises
            // ClassCastException, which the catch below handles.
            JSONObject jsonObject = (JSONObject) new JSONTokener(rawFilterConfig).nextValue();
            int ipSetMode = jsonObject.getInt("ipSetMode");

            String ip;

            // ipSetMode 1 reads only whiteIpSet, -1 only blackIpSet, and 0 reads both. Any other
            // value leaves both IP lists empty.
            if (ipSetMode == 1 || ipSetMode == 0) {
                JSONArray whiteIpArray = jsonObject.getJSONArray("whiteIpSet");
                if (whiteIpArray.length() > 0) {
                    for (int i = 0; i < whiteIpArray.length(); i++) {
                        ip = whiteIpArray.get(i).toString();
                        ipWhiteList.add(ip);
                    }
                }
            }

            if (ipSetMode == -1 || ipSetMode == 0) {
                JSONArray blackIpArray = jsonObject.getJSONArray("blackIpSet");
                if (blackIpArray.length() > 0) {
                    for (int i = 0; i < blackIpArray.length(); i++) {
                        ip = blackIpArray.get(i).toString();
                        ipBlackList.add(ip);
                    }
                }
            }

            String appDomain;
            // The domain lists are read whatever ipSetMode is, so both keys must be present, or
            // getJSONArray throws and parsing fails.
            JSONArray whiteDomainArray = jsonObject.getJSONArray("whiteDomainlist");
            if (whiteDomainArray.length() > 0) {
                for (int i = 0; i < whiteDomainArray.length(); i++) {
                    appDomain = whiteDomainArray.get(i).toString();
                    appWhiteList.add(appDomain);
                }
            }

            JSONArray blackDomainArray = jsonObject.getJSONArray("blackDomainlist");
            if (blackDomainArray.length() > 0) {
                for (int i = 0; i < blackDomainArray.length(); i++) {
                    appDomain = blackDomainArray.get(i).toString();
                    appBlackList.add(appDomain);
                }
            }

            appListMode = jsonObject.getInt("appListMode");

            // The success flag and rawJson are set only after every field has been read.
            succeeded = true;

            rawJson = rawFilterConfig;
        } catch (JSONException | ClassCastException e) {
            StringUtils.logException(e, new StringBuilder(), rawFilterConfig);
        }
        return succeeded;
    }
}
