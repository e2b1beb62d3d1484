// Stand-in for Play services' Continuation (task class, one-letter name as the app calls it); its method keeps the
// name then(task) that the app overrides.
package com.google.android.gms.d;

public interface a<TResult, TContinuationResult> {
    TContinuationResult then(h<TResult> task) throws Exception;
}
