// Stand-in for Play services' OnCompleteListener (task class, one-letter name as the app calls it): a(task).
package com.google.android.gms.d;

public interface c<TResult> {
    void a(h<TResult> task);
}
