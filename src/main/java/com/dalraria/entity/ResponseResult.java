/*
 * Holds the outcome of a request: an integer code that defaults to -1, content text that defaults
 * to "", and an optional disconnect reason, customer id and ErrResContent. The constructors add
 * code, then content, then the error detail. getInvalidReasonCode and has401 derive their answers
 * from these fields.
 */
package com.dalraria.entity;

import android.text.TextUtils;

import com.dalraria.enums.DisconnectReason;

@SuppressWarnings("unused")
public class ResponseResult {
    public int code = -1;
    public String content = "";
    public DisconnectReason reason;
    public String customerId;
    public ErrResContent errResContent;

    public ResponseResult() {
    }

    public ResponseResult(int code) {
        this.code = code;
    }

    public ResponseResult(int code, String content) {
        this.code = code;
        this.content = content;
    }

    public ResponseResult(int code, String content, ErrResContent errResContent) {
        this.code = code;
        this.content = content;
        this.errResContent = errResContent;
    }

    public int getCode() {
        return code;
    }

    public String getContent() {
        return content;
    }

    public String getCustomerId() {
        return customerId;
    }

    public ErrResContent getErrResContent() {
        return errResContent;
    }

    /**
     * Delegates to the attached ErrResContent and returns -1 when none is set, the same default
     * that ErrResContent uses.
     */
    public int getInvalidReasonCode() {
        return (errResContent != null) ? errResContent.getInvalidReasonCode() : -1;
    }

    public DisconnectReason getReason() {
        return reason;
    }

    /**
     * Matches either the numeric code or the text "401" anywhere in content. For example, code 200
     * with content "HTTP 401 Unauthorized" returns true. With null or empty content, only code is
     * checked.
     */
    public boolean has401() {
        return ((code == 401) || (!TextUtils.isEmpty(content) && content.contains("401")));
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setErrResContent(ErrResContent errResContent) {
        this.errResContent = errResContent;
    }

    public void setReason(DisconnectReason reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        // Leaves out reason and customerId.
        return new StringBuilder()
                .append("ResponseResult{code=").append(code)
                .append(", content='").append(content).append('\'')
                .append(", errResContent=").append(errResContent)
                .append('}').toString();
    }
}
