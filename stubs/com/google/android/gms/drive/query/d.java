// Stand-in for the Drive API's SearchableField (one-letter name as the app calls it): d.a = TITLE.
package com.google.android.gms.drive.query;

public final class d {

    /** TITLE */
    public static final d a = new d("title");

    final String metadataKey;

    private d(String metadataKey) {
        this.metadataKey = metadataKey;
    }
}
