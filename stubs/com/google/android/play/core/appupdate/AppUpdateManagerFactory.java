package com.google.android.play.core.appupdate;

import android.content.Context;

/**
 * Stand-in for Google Play's in-app update API, an app-store service that can't be had here.
 */
public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
