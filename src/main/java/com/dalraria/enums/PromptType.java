/*
 * Prompt kinds, each mapped to a lowercase string in value.
 */
package com.dalraria.enums;

public enum PromptType {
    SUCCESS("success"),
    ERROR("error"),
    WARNING("warning");

    public String value;

    PromptType(String value) {
        this.value = value;
    }
}
