/*
 * Digest choices, sha256 or plain, each carrying its lowercase string name.
 */
package com.dalraria.enums;

public enum OAuthDigest {
    SHA256("sha256"),
    PLAIN("plain");

    public String value;

    OAuthDigest(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
