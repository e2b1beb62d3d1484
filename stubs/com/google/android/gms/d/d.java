// Stand-in for Play services' OnFailureListener (task class, one-letter name as the app calls it): a(exception).
package com.google.android.gms.d;

public interface d {
    void a(Exception e);
}
