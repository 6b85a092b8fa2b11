/*
 * Authentication outcomes, each paired with an Integer code read through value or getValue; the
 * codes run from 100 to 118.
 */
package com.dalraria.enums;

public enum AuthStatus {
    TIMEOUT(100),
    JSONERROR(101),
    CLASSCASTERROR(102),
    UNKNOWNHOST(103),
    CONNECTERROR(104),
    UNKNOWNERROR(105),
    INVALID_CODE_LENGTH(106),
    INVALID_CODE_CHALLENGE(107),
    NO_RESULT_RETURN_BROWSER(108),
    OAUTH2_FAILED(109),
    SWITCH_TO_LOCAL_UI(110),
    OPEN_BROWSER(111),
    /**
     * The numbering skips 112, so a code cannot be worked out from a constant's ordinal position.
     */
    MISSING_PARAM(113),
    INVALID_STATE_PARAM(114),
    ORCH_CONFIG_CHAGNE(115),
    CLIENT_VERSION_LOW(116),
    CHECK_VERSION_FAILED(117),
    HAS_ORCH_UPGRADE(118);

    public Integer value;

    AuthStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }

}
