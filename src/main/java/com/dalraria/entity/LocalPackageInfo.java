/*
 * Describes one app entry: an integer type, an icon Drawable, an app name, a package name and a
 * class name. The constructor sets all five fields, and each one has a getter and a setter.
 */
package com.dalraria.entity;

import android.graphics.drawable.Drawable;

@SuppressWarnings("unused")
public class LocalPackageInfo {
    /**
     * The constructor always overwrites this -1 initializer, so type holds whatever the caller
     * passes.
     */
    public int type = -1;
    public Drawable appIcon;
    public String appName;
    public String packageName;
    public String className;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public LocalPackageInfo(int type, Drawable appIcon, String appName, String packageName, String className) {
        this.type = type;
        this.appIcon = appIcon;
        this.appName = appName;
        this.packageName = packageName;
        this.className = className;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public String getAppName() {
        return appName;
    }

    public String getClassName() {
        return className;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getType() {
        return type;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The icon is appended through its own toString, not as image content.
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("LocalPackageInfo{type=").append(type)
                .append(", appIcon=").append(appIcon)
                .append(", appName='").append(appName).append('\'')
                .append(", packageName='").append(packageName).append('\'')
                .append(", className='").append(className).append('\'')
                .append('}').toString();
    }
}
