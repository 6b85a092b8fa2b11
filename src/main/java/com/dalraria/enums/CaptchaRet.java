/*
 * Captcha check results with final integer codes 1, 2 and 3.
 */
package com.dalraria.enums;

public enum CaptchaRet {
    CAPTCHA_SUCCESS(1),
    CAPTCHA_FAIL(2),
    CAPTCHA_NOT_SUPPORT(3);

    public final int value;

    CaptchaRet(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
