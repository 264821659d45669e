// Stand-in for Play services' com.google.android.gms.tasks.Task (Play services are not available here):
// completed through its TaskCompletionSource; listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    Task() {
    }

    public boolean isSuccessful() {
        return complete;
    }

    /**
     * Returns null before completion, where Play services throws IllegalStateException.
     */
    public TResult getResult() {
        return result;
    }

    /**
     * The activity is ignored; Play services drops the listener when it stops.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        synchronized (this) {
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        handler.post(() -> listener.onComplete(this));
        return this;
    }

    void complete(TResult result) {
        List<OnCompleteListener<TResult>> toCall;
        synchronized (this) {
            this.complete = true;
            this.result = result;
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (OnCompleteListener<TResult> listener : toCall) {
            handler.post(() -> listener.onComplete(this));
        }
    }
}
