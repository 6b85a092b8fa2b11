/*
 * Holds a login method description: a type string, a URL, flags for SSO, DingDing and
 * forgotten-password support, and a list of AuthConfigsDto entries. The two string getters turn
 * null or empty into "", so callers can compare without null checks. getAuthConfigs returns the
 * field as is and may be null.
 */
package com.dalraria.entity;

import android.text.TextUtils;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class AuthMethod {
    public String authType;
    public boolean hasSSO;
    public boolean hasDingDing;
    /**
     * Starts as true, so the forgotten-password option stays on unless something sets it to false.
     */
    public boolean enableForgetPassword = true;
    public ArrayList<AuthConfigsDto> authConfigs;

    public String url;

    public ArrayList<AuthConfigsDto> getAuthConfigs() {
        return authConfigs;
    }

    public String getAuthType() {
        // Both null and "" come back as "", while toString still prints the raw field, for example
        // null.
        return TextUtils.isEmpty(authType) ? "" : authType;
    }

    public String getUrl() {
        return TextUtils.isEmpty(url) ? "" : url;
    }

    public boolean isEnableForgetPassword() {
        return enableForgetPassword;
    }

    public boolean isHasDingDing() {
        return hasDingDing;
    }

    public boolean isHasSSO() {
        return hasSSO;
    }

    public void setAuthConfigs(ArrayList<AuthConfigsDto> authConfigs) {
        this.authConfigs = authConfigs;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setEnableForgetPassword(boolean enableForgetPassword) {
        this.enableForgetPassword = enableForgetPassword;
    }

    public void setHasDingDing(boolean hasDingDing) {
        this.hasDingDing = hasDingDing;
    }

    public void setHasSSO(boolean hasSSO) {
        this.hasSSO = hasSSO;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("AuthMethod{")
                .append("authType='").append(authType).append('\'')
                .append(", url='").append(url).append('\'')
                .append(", hasSSO=").append(hasSSO)
                .append(", hasDingDing=").append(hasDingDing)
                .append(", enableForgetPassword=").append(enableForgetPassword)
                .append(", authConfigs=").append(authConfigs)
                .append('}').toString();
    }
}
