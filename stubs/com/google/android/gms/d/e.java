// Stand-in for Play services' OnSuccessListener (task class, one-letter name as the app calls it): a(result).
package com.google.android.gms.d;

public interface e<TResult> {
    void a(TResult result);
}
