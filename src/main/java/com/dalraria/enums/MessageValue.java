/*
 * Integer message codes read through value or getValue: 8192 and 8194 for flow and DNS events, and
 * 12288 to 12295 for token and heartbeat events.
 */
package com.dalraria.enums;

public enum MessageValue {

    FLOWS(8192),

    ALL_DNS_FAIL(8194),

    INVALID_TOKEN(12288),

    INVALID_TOKEN_CHANGE_PASSWORD(12289),

    INVALID_TOKEN_FORCE_OFFLINE(12290),

    HEART_BEAT_DISCONNECT(12293),

    HEART_BEAT_RECONNECT(12294),

    INVALID_TOKEN_LDAP_CHANGE(12295);

    public Integer value;

    MessageValue(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
