/*
 * Disconnect reasons, each with an Integer code from 1 to 4, plus a reverse lookup by code.
 */
package com.dalraria.enums;

public enum DisconnectReason {

    NORMAL_DISCONNECT(1),
    ORCH_NOTIFY_RECONNECT(2),
    ORCH_NOTIFY_DISCONNECT(3),
    EXCEPTION_AUTO_DISCONNECT(4);

    public Integer value;

    DisconnectReason(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Scans values() comparing codes with equals, so null or an unmatched code such as 5 returns
     * null.
     */
    public static DisconnectReason fromInteger(Integer value) {
        for (DisconnectReason status : values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
