package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' OnSuccessListener: what a finished Task hands its result to.
 */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
