// Stand-in for Play services' Tasks (one-letter name as the app calls it): a(tasks...) = whenAll; forResult and
// forException make finished tasks for the other stand-ins.
package com.google.android.gms.d;

import java.util.concurrent.atomic.AtomicInteger;

public final class k {

    private k() {
    }

    public static <T> h<T> forResult(T result) {
        h<T> task = new h<>();
        task.complete(result, null);
        return task;
    }

    public static <T> h<T> forException(Exception e) {
        h<T> task = new h<>();
        task.complete(null, e);
        return task;
    }

    /** whenAll: finishes when every task has finished; fails with the first failure among them. */
    public static h<Void> a(final h<?>... tasks) {
        final h<Void> all = new h<>();
        if (tasks == null || tasks.length == 0) {
            all.complete(null, null);
            return all;
        }
        final AtomicInteger left = new AtomicInteger(tasks.length);
        for (final h<?> task : tasks) {
            task.whenDone(new Runnable() {
                @Override
                public void run() {
                    if (left.decrementAndGet() == 0) {
                        Exception failure = null;
                        for (h<?> t : tasks) {
                            if (t.failure() != null) {
                                failure = t.failure();
                                break;
                            }
                        }
                        all.complete(null, failure);
                    }
                }
            });
        }
        return all;
    }
}
