// Stand-in for Play services' com.google.android.gms.tasks.TaskCompletionSource (Play services are not available here):
// the producer's side of a Task.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public Task<TResult> getTask() {
        return task;
    }

    public void setResult(TResult result) {
        task.complete(result);
    }
}
