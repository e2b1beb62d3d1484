// Stand-in for the Drive API's Metadata (one-letter name as the app calls it): a() = getDriveId,
// b() = getModifiedDate, c() = getTitle.
package com.google.android.gms.drive;

import java.util.Date;

public class l {

    private final DriveId driveId;
    private final String title;
    private final Date modified;

    l(DriveId driveId, String title, Date modified) {
        this.driveId = driveId;
        this.title = title;
        this.modified = modified;
    }

    /** getDriveId */
    public DriveId a() {
        return driveId;
    }

    /** getModifiedDate */
    public Date b() {
        return new Date(modified.getTime());
    }

    /** getTitle */
    public String c() {
        return title;
    }
}
