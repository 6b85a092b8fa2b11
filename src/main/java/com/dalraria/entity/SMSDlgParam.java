/*
 * Bundles nine values given to one constructor: phone number, customer id, username, url,
 * password, validate, wait seconds, middle token and autoLogin. It adds an isClosedNormal flag.
 * phoneNumer, url and middleToken have no setters, so they keep their constructed values unless
 * the public fields are written directly.
 */
package com.dalraria.entity;

@SuppressWarnings("unused")
public class SMSDlgParam {
    public String phoneNumer;
    public String customerId;
    public String username;
    public String url;
    public String password;
    public String validate;
    /**
     * Stored as given, with no range check, so zero or negative values pass through.
     */
    public long waitSecond;
    public String middleToken;
    public String autoLogin;
    /**
     * Starts false; setClosedNormal is the only method that changes it.
     */
    public boolean isClosedNormal = false;

    /**
     * Takes every field except isClosedNormal, by position. Several adjacent String parameters
     * mean that swapped arguments still compile.
     */
    public SMSDlgParam(String phoneNumer, String customerId, String username, String url, String
            password, String validate, long waitSecond, String middleToken, String autoLogin) {
        this.phoneNumer = phoneNumer;
        this.customerId = customerId;
        this.username = username;
        this.url = url;
        this.password = password;
        this.validate = validate;
        this.waitSecond = waitSecond;
        this.middleToken = middleToken;
        this.autoLogin = autoLogin;
    }

    public String getAutoLogin() {
        return autoLogin;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getMiddleToken() {
        return middleToken;
    }

    public String getPassword() {
        return password;
    }

    public String getPhoneNumer() {
        return phoneNumer;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getValidate() {
        return validate;
    }

    public long getWaitSecond() {
        return waitSecond;
    }

    public boolean isClosedNormal() {
        return isClosedNormal;
    }

    public void setAutoLogin(String autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setClosedNormal(boolean closedNormal) {
        isClosedNormal = closedNormal;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setValidate(String validate) {
        this.validate = validate;
    }

    public void setWaitSecond(long waitSecond) {
        this.waitSecond = waitSecond;
    }
}
