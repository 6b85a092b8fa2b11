/*
 * Network connection kinds, each holding a lowercase string in value.
 */
package com.dalraria.enums;

public enum NetworkType {
    WIFI("wifi"),
    MOBILE("mobile"),
    UNKNOWN("unknown"),
    NONE("none");

    public String value;

    NetworkType(String value) {
        this.value = value;
    }

}
