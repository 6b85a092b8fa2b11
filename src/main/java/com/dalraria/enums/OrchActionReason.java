/*
 * Reasons for an orchestration action, each with an Integer code from 1 to 4, plus a reverse
 * lookup by code.
 */
package com.dalraria.enums;

public enum OrchActionReason {
    NORMAL_ACTION(1),
    ORCH_NOTIFY(2),
    EXCEPT_ACTION(3),
    CHANGE_CONNECTION_MODE(4);

    public Integer value;

    OrchActionReason(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

    /**
     * Matches codes with equals, so null or an unmatched code such as 0 returns null.
     */
    public static OrchActionReason fromInteger(Integer value) {
        for (OrchActionReason status : values()) {
            if (status.getValue().equals(value)) {
                return status;
            }
        }
        return null;
    }
}
