package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services' Task, as the app-store stand-in hands it out: a task that has
 * already succeeded with its result, so a success listener is called at once.
 */
public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
