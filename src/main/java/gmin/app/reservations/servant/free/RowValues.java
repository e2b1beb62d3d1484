/*
 * Pairs a row id with its column values in a holder with no setters; the ContentValues object is
 * kept by reference.
 */
package gmin.app.reservations.servant.free;

import android.content.ContentValues;

/**
 * Keeps row id + row content together
 */
public class RowValues {
    private long rowId;
    private ContentValues values;

    public RowValues(long rowId, ContentValues values) {
        this.rowId = rowId;
        this.values = values;
    }

    public long getRowId() {
        return rowId;
    }

    public ContentValues getValues() {
        return values;
    }
}
