/*
 * Holds the data for one installed app: package name, display name, uid, category, game flag and
 * download count. The fields are public, so callers can use either them or the matching getters
 * and setters. applicationInfo has no accessor and can be reached only from within this package.
 */
package com.mirera.android.droidproxyclient2;

import android.content.pm.ApplicationInfo;

public class AppProfileInfo {
    public String appPackage;
    public String appName;
    public int uid;
    public String category;
    public boolean isGame;
    /**
     * This is read and written through getAppDownloads and setAppDownloads.
     */
    public long downloads;
    ApplicationInfo applicationInfo;

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public long getAppDownloads(){return downloads; }

    public void setAppDownloads(long downloads){this.downloads = downloads; }

    public String getAppCategory(){return category; }

    public void setAppCategory(String category){this.category = category; }

    public boolean getisGame(){return isGame; }

    public void setisGame(boolean isGame){this.isGame = isGame; }

    public int getAppUID() {
        return uid;
    }

    public void setAppUID(int uid) {
        this.uid = uid;
    }
}
