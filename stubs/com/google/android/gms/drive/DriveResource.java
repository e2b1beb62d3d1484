// Stand-in for the Drive API's DriveResource: any item (file or folder) of the local Drive stand-in.
// a() = getDriveId.
package com.google.android.gms.drive;

public class DriveResource {

    private final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    /** getDriveId */
    public DriveId a() {
        return driveId;
    }
}
