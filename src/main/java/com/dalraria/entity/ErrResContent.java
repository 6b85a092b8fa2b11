/*
 * Holds an error response's message text, a low-client-version flag and two integer codes.
 * ResponseResult.getInvalidReasonCode reads invalidReasonCode from here, and falls back to -1 when
 * no instance is attached.
 */
package com.dalraria.entity;

@SuppressWarnings("unused")
public class ErrResContent {

    public String content;
    public boolean clientVersionLow;
    /**
     * -1 marks the value as not set, matching the fallback that ResponseResult returns when it has
     * no ErrResContent.
     */
    public int invalidReasonCode = -1;
    /**
     * Also -1 until a setter or direct write changes it.
     */
    public int code = -1;

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public int getInvalidReasonCode() {
        return invalidReasonCode;
    }

    public boolean isClientVersionLow() {
        return clientVersionLow;
    }

    public void setClientVersionLow(boolean clientVersionLow) {
        this.clientVersionLow = clientVersionLow;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setInvalidReasonCode(int invalidReasonCode) {
        this.invalidReasonCode = invalidReasonCode;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("ErrResContent{")
                .append("content='").append(content).append('\'')
                .append(", clientVersionLow=").append(clientVersionLow)
                .append(", invalidReasonCode=").append(invalidReasonCode)
                .append(", code=").append(code)
                .append('}').toString();
    }
}
