package com.android.dingtalk.openauth;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the DingTalk open-auth SDK's sign-in request (see DDAuthApiFactory). */
public class AuthLoginParam {
    final Map<String, String> values = new LinkedHashMap<>();

    public static class AuthLoginParamBuilder {
        private final AuthLoginParam param = new AuthLoginParam();

        public static AuthLoginParamBuilder newBuilder() {
            return new AuthLoginParamBuilder();
        }

        private AuthLoginParamBuilder set(String name, String value) {
            param.values.put(name, value == null ? "" : value);
            return this;
        }

        public AuthLoginParamBuilder appId(String value) {
            return set("appId", value);
        }

        public AuthLoginParamBuilder redirectUri(String value) {
            return set("redirect_uri", value);
        }

        public AuthLoginParamBuilder responseType(String value) {
            return set("response_type", value);
        }

        public AuthLoginParamBuilder scope(String value) {
            return set("scope", value);
        }

        public AuthLoginParamBuilder nonce(String value) {
            return set("nonce", value);
        }

        public AuthLoginParamBuilder state(String value) {
            return set("state", value);
        }

        public AuthLoginParamBuilder prompt(String value) {
            return set("prompt", value);
        }

        public AuthLoginParam build() {
            return param;
        }
    }
}
