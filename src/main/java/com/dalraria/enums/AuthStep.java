/*
 * Authentication stages, each carrying a lowercase string key; DingAUTH maps to "dingding".
 */
package com.dalraria.enums;

public enum AuthStep {
    CUSTOMERID("customerId"),
    USER("user"),
    OAUTH2("oauth2"),
    DingAUTH("dingding");

    public String value;

    AuthStep(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
