package com.google.android.play.core.install.model;

/**
 * Stand-in for Google Play's update availability codes: the one the app checks, and the answer the
 * app-store stand-in gives.
 */
public class UpdateAvailability {
    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;
}
