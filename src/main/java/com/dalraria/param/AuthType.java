/*
 * Authentication type names as interface constants, each equal to its identifier.
 */
package com.dalraria.param;

public interface AuthType {
    String LOCAL = "LOCAL";
    String SSO = "SSO";
    String DINGDING = "DINGDING";
    String DINGDING_SSO = "DINGDING_SSO";
}
