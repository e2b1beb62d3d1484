// Stand-in for the Drive API's DriveFolder (one-letter name as the app calls it): here only the app folder.
package com.google.android.gms.drive;

public class g extends DriveResource {
    g(DriveId driveId) {
        super(driveId);
    }
}
