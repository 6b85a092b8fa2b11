/*
 * Pairs each login screen style with an integer code; fromValue maps codes back, so 3 or any
 * unlisted code yields CUSTOMER_UI.
 */
package com.dalraria.enums;

public enum LoginUIStyle {
    CUSTOMER_UI(1),
    USERNAME_UI(2),
    SSO(5),
    DINGDING(6);

    public final Integer value;

    LoginUIStyle(Integer type) {
        this.value = type;
    }

    public static LoginUIStyle fromValue(Integer value) {
        // Switching on the boxed Integer unboxes it, so a null argument throws
        // NullPointerException.
        switch (value) {
            case 1:
                return CUSTOMER_UI;
            case 2:
                return USERNAME_UI;
            case 5:
                return SSO;
            case 6:
                return DINGDING;
            default:
                return CUSTOMER_UI;
        }
    }

    public Integer getValue() {
        return value;
    }
}
