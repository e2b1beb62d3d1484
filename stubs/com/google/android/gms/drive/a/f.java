// Stand-in for the Drive API's ListenerToken (one-letter name as the app calls it): identifies a registered listener.
package com.google.android.gms.drive.a;

public interface f {
}
