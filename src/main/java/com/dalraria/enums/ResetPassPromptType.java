/*
 * Password reset prompt kinds, each holding a camelCase string key in value.
 */
package com.dalraria.enums;

public enum ResetPassPromptType {
    RESET_SUCCESS("resetSuccess"),
    SMS_lIMIT("smsLimit");

    public String value;

    ResetPassPromptType(String value) {
        this.value = value;
    }
}
