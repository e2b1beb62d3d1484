// Stand-in for the Drive API's DriveFile (one-letter name as the app calls it); a() = getDriveId.
package com.google.android.gms.drive;

public class f extends DriveResource {
    f(DriveId driveId) {
        super(driveId);
    }
}
