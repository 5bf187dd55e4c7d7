package com.google.android.play.core.appupdate;

/**
 * Stand-in for Google Play's update information, as the app-store stand-in reports it: no update
 * type is allowed.
 */
public class AppUpdateInfo {
    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        return false;
    }
}
