package com.google.android.play.core.install.model;

/**
 * Stand-in for Google Play's update types: the one the app asks for.
 */
public class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
