/*
 * Bundles the inputs of one user validation call into a single mutable holder: several strings,
 * two boolean flags, a LoginUIStyle, an AuthStepCallback, a string map and an AuthConfigsDto.
 * Every field is public and also has a getter and setter, so direct field access and the accessors
 * read and write the same state. Nothing is validated, copied or defaulted on the way in.
 */
package com.dalraria.param;

import app.controller.callback.AuthStepCallback;

import com.dalraria.entity.AuthConfigsDto;
import com.dalraria.enums.LoginUIStyle;

import java.util.Map;

/**
 * No field is final and there is no no-argument constructor, so an instance only comes from the
 * fourteen-argument constructor and can then be changed through fields or setters.
 */
public class ValidateUserParam {
    public String customerId;
    public String password;
    public String username;
    public String authUrl;
    public String token;
    /**
     * Only stored and returned here; this class never invokes it.
     */
    public AuthStepCallback callback;
    public String id;
    public String validationCode;
    public String otpMiddleToken;
    public boolean changePass;
    /**
     * May be null; unlike LoginUIStyle.fromValue, nothing here falls back to a default style.
     */
    public LoginUIStyle UIStyle;
    public boolean isManulLogin;
    /**
     * Holds the caller's own map reference, so later changes made through either reference are
     * seen by both.
     */
    public Map<String,String> mapParam;
    public AuthConfigsDto authDingDto;


    /**
     * Arguments are positional and many neighbours share type String, so swapping two of them,
     * such as username and password, still compiles and stores values in the wrong fields.
     */
    public ValidateUserParam(String customerId, String password, String username, String authUrl, String token,
                             AuthStepCallback callback, String id, String validationCode, String otpMiddleToken,
                             boolean changePass, LoginUIStyle UIStyle, boolean isManulLogin,Map<String,String> mapParam,
                             AuthConfigsDto authDingDto) {
        this.customerId = customerId;
        this.password = password;
        this.username = username;
        this.authUrl = authUrl;
        this.token = token;
        this.callback = callback;
        this.id = id;
        this.validationCode = validationCode;
        this.otpMiddleToken = otpMiddleToken;
        this.changePass = changePass;
        this.UIStyle = UIStyle;
        this.isManulLogin = isManulLogin;
        this.mapParam = mapParam;
        this.authDingDto = authDingDto;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AuthStepCallback getCallback() {
        return callback;
    }

    public void setCallback(AuthStepCallback callback) {
        this.callback = callback;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(String validationCode) {
        this.validationCode = validationCode;
    }

    public String getOtpMiddleToken() {
        return otpMiddleToken;
    }

    public void setOtpMiddleToken(String otpMiddleToken) {
        this.otpMiddleToken = otpMiddleToken;
    }

    public boolean isChangePass() {
        return changePass;
    }

    public void setChangePass(boolean changePass) {
        this.changePass = changePass;
    }

    public LoginUIStyle getUIStyle() {
        return UIStyle;
    }

    public void setUIStyle(LoginUIStyle UIStyle) {
        this.UIStyle = UIStyle;
    }

    /**
     * Shares its name with the field, so under JavaBeans rules the property is manulLogin,
     * matching setManulLogin.
     */
    public boolean isManulLogin() {
        return isManulLogin;
    }

    public void setManulLogin(boolean manulLogin) {
        // The this prefix is not needed because the parameter name differs from the field name.
        isManulLogin = manulLogin;
    }

    public Map<String, String> getMapParam() {
        return mapParam;
    }

    public void setMapParam(Map<String, String> mapParam) {
        this.mapParam = mapParam;
    }

    public AuthConfigsDto getAuthDingDto() {
        return authDingDto;
    }

    public void setAuthDingDto(AuthConfigsDto authDingDto) {
        this.authDingDto = authDingDto;
    }

    @Override
    public String toString() {
        // Renders every field by plain concatenation: strings inside single quotes, null as the
        // text null, and callback, map and config through their own toString; for example,
        // username u1 gives username='u1'.
        return "ValidateUserParam{" +
                "customerId='" + customerId + '\'' +
                ", password='" + password + '\'' +
                ", username='" + username + '\'' +
                ", authUrl='" + authUrl + '\'' +
                ", token='" + token + '\'' +
                ", callback=" + callback +
                ", id='" + id + '\'' +
                ", validationCode='" + validationCode + '\'' +
                ", otpMiddleToken='" + otpMiddleToken + '\'' +
                ", changePass=" + changePass +
                ", UIStyle=" + UIStyle +
                ", isManulLogin=" + isManulLogin +
                ", mapParam=" + mapParam +
                ", authDingDto=" + authDingDto +
                '}';
    }
}
