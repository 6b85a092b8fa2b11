/*
 * Carries a password-rule response: a status code, message content, a list of FirstPwdRuleDto
 * rules and a confirmPwdSame string. Defaults are -1, "" and an empty list, so hasNewPwdRule is
 * false until rules are set. Serializing an instance also requires every FirstPwdRuleDto element
 * to be serializable.
 */
package com.dalraria.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * @Decription:new password rule
 */
@SuppressWarnings("unused")
public class FirstPwdRuleArr implements Serializable {
    public int statusCode = -1;
    public String content = "";
    public ArrayList<FirstPwdRuleDto> ruleArr = new ArrayList<>();
    public String confirmPwdSame;

    public String getConfirmPwdSame() {
        return confirmPwdSame;
    }

    public String getContent() {
        return content;
    }

    public ArrayList<FirstPwdRuleDto> getRuleArr() {
        return ruleArr;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * True when there is at least one rule; after setRuleArr(null) this call throws
     * NullPointerException.
     */
    public boolean hasNewPwdRule() {
        return (ruleArr.size() > 0);
    }

    public void setConfirmPwdSame(String confirmPwdSame) {
        this.confirmPwdSame = confirmPwdSame;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Replaces the list reference itself; the empty default list is discarded.
     */
    public void setRuleArr(ArrayList<FirstPwdRuleDto> ruleArr) {
        this.ruleArr = ruleArr;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("FirstPwdRuleArr{")
                .append("statusCode=").append(statusCode)
                .append(", content='").append(content).append('\'')
                .append(", ruleArr=").append(ruleArr)
                .append(", confirmPwdSame='").append(confirmPwdSame).append('\'')
                .append('}').toString();
    }
}
