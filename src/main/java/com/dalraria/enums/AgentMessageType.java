/*
 * Maps agent message kinds to integer codes and back; fromInteger returns null for a code no
 * constant carries, such as 3, or for null.
 */
package com.dalraria.enums;

public enum AgentMessageType {

    ENABLE_DALRARIA(0),
    DISABLE_DALRARIA(1),
    ROUTE_CONFIG(2),
    APP_WHITE_CONFIG(4),
    APP_BLACK_CONFIG(5),
    INTERFACE_IP(6),
    DNS_CONFIG(7),
    INTERFACE_IPV6(8),
    DNS_V6_CONFIG(9);

    public Integer value;

    AgentMessageType(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    public static AgentMessageType fromInteger(Integer value) {
        for (AgentMessageType status : values()) {
            // equals compares numeric values, not boxed identity.
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
