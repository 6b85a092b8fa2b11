/*
 * Holds four strings that the constructor sets together, as public mutable fields; toString wraps
 * each value in single quotes, and a null field prints as null.
 */
package com.dalraria.entity;

@SuppressWarnings("unused")
public class CustomLogoResResp {

    public String keyName;
    public String clientName;
    public String url;
    public String md5;

    /**
     * Stores each argument as given, with no null or format check, so any of the four fields may
     * be null.
     */
    public CustomLogoResResp(String keyName, String clientName, String url, String md5) {
        this.keyName = keyName;
        this.clientName = clientName;
        this.url = url;
        this.md5 = md5;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("CustomLogoResResp{keyName='").append(keyName).append('\'')
                .append(", clientName='").append(clientName).append('\'')
                .append(", url='").append(url).append('\'')
                .append(", md5='").append(md5).append('\'')
                .append('}').toString();
    }
}
