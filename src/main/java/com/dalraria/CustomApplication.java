/*
 * Holds process-wide state: the application instance, its context, the selected auth config and
 * the first-upgrade-check flag. On start it sets up PrefsUtil and AppLogger. Through activity
 * lifecycle callbacks it tracks which activity is currently resumed.
 */
package com.dalraria;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import app.auth.AppLogger;
import app.common.PrefsUtil;

import com.dalraria.entity.AuthConfigsDto;

public class CustomApplication extends Application implements Application.ActivityLifecycleCallbacks {

    public static CustomApplication instance;
    public static Context appContext;
    public static AuthConfigsDto selectedAuthConfig;
    public static boolean firstUpgradeCheck = true;
    /**
     * Set on resume and cleared on pause only if the paused activity is still the current one, so
     * a newer activity that resumed first keeps its place.
     */
    public Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        // PrefsUtil is set up here, before any activity starts, since tasks such as
        // ForgotPwdModeTask and UpgradeNoticeTask read it.
        PrefsUtil.init(this);
        AppLogger.init(this);
        // Only resume and pause do anything; the other callbacks are empty.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Starts a new login session: the next upgrade check counts as the first one.
     */
    public static void init() {
        firstUpgradeCheck = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentActivity == activity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
