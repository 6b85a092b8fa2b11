package com.android.dingtalk.openauth;

/** Stand-in for the DingTalk open-auth SDK's API object (see DDAuthApiFactory). */
public interface IDDAuthApi {
    void authLogin();
}
