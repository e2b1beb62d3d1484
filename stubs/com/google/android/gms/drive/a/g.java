// Stand-in for the Drive API's OpenFileCallback (one-letter name as the app calls it): a(done, total) = onProgress,
// a(contents) = onContents, a(exception) = onError.
package com.google.android.gms.drive.a;

import com.google.android.gms.drive.e;

public abstract class g {

    public abstract void a(long bytesDownloaded, long bytesExpected);

    public abstract void a(e contents);

    public abstract void a(Exception e);
}
