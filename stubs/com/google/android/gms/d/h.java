// Stand-in for Play services' Task (one-letter name as the app calls it). A task finishes once, with a result or a
// failure; listeners added before or after that are called on the main thread, as on a phone.
//   a(e) / a(Activity, e): addOnSuccessListener     a(c) / a(Activity, c): addOnCompleteListener
//   a(d) / a(Activity, d): addOnFailureListener     b(continuation): continueWithTask
//   b(): isSuccessful                               d(): getResult
package com.google.android.gms.d;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class h<TResult> {

    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> whenDone = new ArrayList<>();

    h() {
    }

    /** Finishes the task (once); runs what waits for it. */
    void complete(TResult result, Exception exception) {
        List<Runnable> waiting;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            this.result = result;
            this.exception = exception;
            complete = true;
            waiting = new ArrayList<>(whenDone);
            whenDone.clear();
        }
        for (Runnable r : waiting) r.run();
    }

    /** Runs r on the finishing thread once the task is finished (at once if it already is). */
    void whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                whenDone.add(r);
                return;
            }
        }
        r.run();
    }

    synchronized Exception failure() {
        return exception;
    }

    private void onMainThread(final Activity activity, final Runnable r) {
        whenDone(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // An activity-scoped listener is dropped once its activity is gone.
                        if (activity != null && activity.isDestroyed()) return;
                        r.run();
                    }
                });
            }
        });
    }

    /** addOnSuccessListener */
    public h<TResult> a(e<? super TResult> listener) {
        return a((Activity) null, listener);
    }

    /** addOnSuccessListener, scoped to the activity */
    public h<TResult> a(Activity activity, final e<? super TResult> listener) {
        onMainThread(activity, new Runnable() {
            @Override
            public void run() {
                if (b()) listener.a(result);
            }
        });
        return this;
    }

    /** addOnCompleteListener */
    public h<TResult> a(c<TResult> listener) {
        return a((Activity) null, listener);
    }

    /** addOnCompleteListener, scoped to the activity */
    public h<TResult> a(Activity activity, final c<TResult> listener) {
        onMainThread(activity, new Runnable() {
            @Override
            public void run() {
                listener.a(h.this);
            }
        });
        return this;
    }

    /** addOnFailureListener */
    public h<TResult> a(d listener) {
        return a((Activity) null, listener);
    }

    /** addOnFailureListener, scoped to the activity */
    public h<TResult> a(Activity activity, final d listener) {
        onMainThread(activity, new Runnable() {
            @Override
            public void run() {
                Exception e = failure();
                if (e != null) listener.a(e);
            }
        });
        return this;
    }

    /** continueWithTask: runs the continuation on the main thread, then follows the task it returns. */
    public <TOut> h<TOut> b(final a<TResult, h<TOut>> continuation) {
        final h<TOut> next = new h<>();
        onMainThread(null, new Runnable() {
            @Override
            public void run() {
                final h<TOut> inner;
                try {
                    inner = continuation.then(h.this);
                } catch (Exception e) {
                    next.complete(null, e);
                    return;
                }
                if (inner == null) {
                    next.complete(null, new NullPointerException("Continuation returned null"));
                    return;
                }
                inner.whenDone(new Runnable() {
                    @Override
                    public void run() {
                        next.complete(inner.result, inner.failure());
                    }
                });
            }
        });
        return next;
    }

    /** isSuccessful */
    public synchronized boolean b() {
        return complete && exception == null;
    }

    /** getResult */
    public synchronized TResult d() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }
}
