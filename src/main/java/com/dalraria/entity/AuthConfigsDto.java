/*
 * Holds one authentication configuration entry: organization, provider, config URL, app id and
 * request parameters, plus an auth code. It can pass between Android components as a Parcelable.
 * writeToParcel and the private Parcel constructor handle the twelve strings in one fixed order,
 * and CREATOR is how the framework rebuilds instances. All fields are public and can be changed
 * directly, though setAuthCode is the only setter.
 */
package com.dalraria.entity;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class AuthConfigsDto implements Parcelable {
    /**
     * The framework calls this to rebuild instances from a Parcel, for example from intent extras,
     * and calls newArray for typed arrays.
     */
    public static final Creator<AuthConfigsDto> CREATOR = new Creator<AuthConfigsDto>() {
        @Override
        public AuthConfigsDto createFromParcel(Parcel in) {
            return new AuthConfigsDto(in);
        }

        @Override
        public AuthConfigsDto[] newArray(int size) {
            return new AuthConfigsDto[size];
        }
    };
    public String organizationName;
    public String organizationId;
    public String identityProvider;
    public String configUrl;
    public String appId;
    public String redirectUri;
    public String responseType;
    public String scope;
    public String nonce;
    public String state;
    public String prompt;
    public String authCode;

    /**
     * Stores each argument as given without checks; nulls survive parcelling, because writeString
     * and readString carry null through.
     */
    public AuthConfigsDto(String organizationName, String organizationId, String identityProvider,
                          String configUrl, String appId, String redirectUri, String responseType,
                          String scope, String nonce, String state, String prompt, String authCode) {
        this.organizationName = organizationName;
        this.organizationId = organizationId;
        this.identityProvider = identityProvider;
        this.configUrl = configUrl;
        this.appId = appId;
        this.redirectUri = redirectUri;
        this.responseType = responseType;
        this.scope = scope;
        this.nonce = nonce;
        this.state = state;
        this.prompt = prompt;
        this.authCode = authCode;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field must change both methods together, or every later field shifts. For example, a field
     * inserted after appId here but not there would receive redirectUri's value.
     */
    private AuthConfigsDto(Parcel in) {
        organizationName = in.readString();
        organizationId = in.readString();
        identityProvider = in.readString();
        configUrl = in.readString();
        appId = in.readString();
        redirectUri = in.readString();
        responseType = in.readString();
        scope = in.readString();
        nonce = in.readString();
        state = in.readString();
        prompt = in.readString();
        authCode = in.readString();
    }

    public String getAppId() {
        return appId;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getIdentityProvider() {
        return identityProvider;
    }

    public String getNonce() {
        return nonce;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getResponseType() {
        return responseType;
    }

    public String getScope() {
        return scope;
    }

    public String getState() {
        return state;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * Prints all twelve fields in declaration order, authCode and nonce included.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("AuthConfigsDto{organizationName='").append(organizationName).append('\'')
                .append(", organizationId='").append(organizationId).append('\'')
                .append(", identityProvider='").append(identityProvider).append('\'')
                .append(", configUrl='").append(configUrl).append('\'')
                .append(", appId='").append(appId).append('\'')
                .append(", redirectUri='").append(redirectUri).append('\'')
                .append(", responseType='").append(responseType).append('\'')
                .append(", scope='").append(scope).append('\'')
                .append(", nonce='").append(nonce).append('\'')
                .append(", state='").append(state).append('\'')
                .append(", prompt='").append(prompt).append('\'')
                .append(", authCode='").append(authCode).append('\'')
                .append('}').toString();
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order defines the layout that the Parcel constructor reads back; flags is not
     * used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationName);
        dest.writeString(organizationId);
        dest.writeString(identityProvider);
        dest.writeString(configUrl);
        dest.writeString(appId);
        dest.writeString(redirectUri);
        dest.writeString(responseType);
        dest.writeString(scope);
        dest.writeString(nonce);
        dest.writeString(state);
        dest.writeString(prompt);
        dest.writeString(authCode);
    }
}
