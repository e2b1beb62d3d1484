// Stand-in for Play services' TaskCompletionSource (one-letter name as the app calls it): a(result) sets the
// result, a(exception) sets a failure, of the task getTask() hands out.
package com.google.android.gms.d;

public class i<TResult> {

    private final h<TResult> task = new h<>();

    public h<TResult> getTask() {
        return task;
    }

    /** setResult */
    public void a(TResult result) {
        task.complete(result, null);
    }

    /** setException */
    public void a(Exception e) {
        task.complete(null, e);
    }
}
