// Stand-in for the Drive API's Filters (one-letter name as the app calls it): b.a(field, value) = Filters.eq.
package com.google.android.gms.drive.query;

public final class b {

    private b() {
    }

    /** eq */
    public static Filter a(d field, String value) {
        if (field == null) throw new NullPointerException("field");
        return new Filter(field, value);
    }
}
