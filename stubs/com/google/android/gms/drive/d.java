// Stand-in for the Drive API's DriveClient (one-letter name as the app calls it): a() = requestSync. The local
// Drive stand-in is always in sync, so the task succeeds at once.
package com.google.android.gms.drive;

import com.google.android.gms.d.h;
import com.google.android.gms.d.k;

public class d {

    d() {
    }

    /** requestSync */
    public h<Void> a() {
        return k.forResult(null);
    }
}
