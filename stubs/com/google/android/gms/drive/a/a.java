// Stand-in for the Drive API's ChangeEvent (one-letter name as the app calls it): b() = getDriveId,
// c() = hasContentChanged.
package com.google.android.gms.drive.a;

import com.google.android.gms.drive.DriveId;

public class a {

    private final DriveId driveId;
    private final boolean contentChanged;

    public a(DriveId driveId, boolean contentChanged) {
        this.driveId = driveId;
        this.contentChanged = contentChanged;
    }

    /** getDriveId */
    public DriveId b() {
        return driveId;
    }

    /** hasContentChanged */
    public boolean c() {
        return contentChanged;
    }
}
