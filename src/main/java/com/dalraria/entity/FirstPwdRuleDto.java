/*
 * A serializable pair of strings, pwdRegularStr and clientName, reachable both as public fields
 * and through getters and setters; toString quotes both values.
 */
package com.dalraria.entity;

import java.io.Serializable;

@SuppressWarnings("unused")
public class FirstPwdRuleDto implements Serializable {

    public String pwdRegularStr;
    public String clientName;

    public String getClientName() {
        return clientName;
    }

    public String getPwdRegularStr() {
        return pwdRegularStr;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * Stores the string as given; nothing here compiles or checks it as a pattern.
     */
    public void setPwdRegularStr(String pwdRegularStr) {
        this.pwdRegularStr = pwdRegularStr;
    }

    @Override
    public String toString() {
        return "FirstPwdRuleDto{" +
                "pwdRegularStr='" + pwdRegularStr + '\'' +
                ", clientName='" + clientName + '\'' +
                '}';
    }

}
