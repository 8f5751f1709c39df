// Stand-in for Play services' Task (not served here): a task that is already complete with its
// result when it is handed out.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T _result;

    public Task(T result) {
        _result = result;
    }

    /** The task is complete, so the listener runs at once with the result. */
    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        // Play services posts the listener to the main thread, even for a finished task, while
        // this stub runs it on the calling thread before returning.
        listener.onSuccess(_result);
        return this;
    }
}
