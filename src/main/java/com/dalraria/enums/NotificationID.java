/*
 * A single notification identifier, LASTMILE_DOWN, carrying the Integer code 100.
 */
package com.dalraria.enums;

public enum NotificationID {

    LASTMILE_DOWN(100);
    public Integer value;

    NotificationID(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

}
