/*
 * Packages a login call as a Runnable, capturing the client, username, token and callback at
 * construction so another thread can perform it later.
 */
package app.auth;

import app.controller.callback.SilentCallback;

/**
 * 登录请求任务
 */
public class LoginRequestTask implements Runnable {

    public final ApiClient model;

    public final String username;

    public final String token;

    public final SilentCallback listener;

    public LoginRequestTask(ApiClient model, String username, String token, SilentCallback listener) {
        this.model = model;
        this.username = username;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The fields are final, so this uses exactly the values captured at construction.
        model.requestLogin(username, token, listener);
    }
}
