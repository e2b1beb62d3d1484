/*
 * Static helpers read and write service rows through the writable database of a ReservationDb.
 * They take every table and column name from the given Activity's string resources. The single-row
 * calls match on the id column with a bound argument. readRow turns the cursor's current row into
 * ContentValues and serves both getServiceValues and queryRows, so both hand back the same six
 * keys.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Access to the service table (db_tbl_service), which SettingsStore.createTablesIfMissing creates
 * and seeds. Values are keyed by the tc_srvc_* column names.
 */
public class ServiceQuery {

	/**
	 * Name, note, price, enabled flag, default duration and default flag of one row; null when no
	 * row has this _id.
	 */
	public static ContentValues getServiceValues(final long rowId, final Activity activity, final ReservationDb provider) {
		String table = activity.getString(R.string.db_tbl_service);
		String where = activity.getString(R.string.tc_id) + " = ?";
		// rowId is bound as a ? argument, not pasted into the SQL text.
		String[] whereArgs = { "" + rowId };
		// Passing null for the columns selects all of them, so readRow can find each one by name.
		Cursor cursor = provider.getWritableDatabase().query(table, null, where, whereArgs, null, null, null, null);

		ContentValues values = null;
		// moveToFirst is false when no row matches, so values stays null. If more than one row
		// matched, only the first would be read.
		if (cursor != null && cursor.moveToFirst()) {
			values = readRow(activity, cursor);
		}
		// The cursor is closed whether or not a row was found.
		if (cursor != null) {
			cursor.close();
		}
		return values;
	}

	/**
	 * Returns the new row id.
	 */
	public static long insertService(final ContentValues values, final Activity activity, final ReservationDb provider) {
		// insertOrThrow throws an SQLException on failure rather than returning -1, so callers get
		// either a real id or an exception.
		return provider.getWritableDatabase().insertOrThrow(activity.getString(R.string.db_tbl_service), null, values);
	}

	public static boolean updateService(final long rowId, final ContentValues values, final Activity activity, final ReservationDb provider) {
		String[] whereArgs = { "" + rowId };
		// Returns true when at least one row changed. An unknown id gives false.
		return provider.getWritableDatabase().update(activity.getString(R.string.db_tbl_service), values,
				activity.getString(R.string.tc_id) + " = ?", whereArgs) > 0;
	}

	public static boolean deleteService(final long rowId, final Activity activity, final ReservationDb provider) {
		String[] whereArgs = { "" + rowId };
		// Returns true only if a row was removed.
		return provider.getWritableDatabase().delete(activity.getString(R.string.db_tbl_service),
				activity.getString(R.string.tc_id) + " = ?", whereArgs) > 0;
	}

	/**
	 * Every service, ordered by name; an empty list (never null) when there is none.
	 */
	public static ArrayList<RowValues> queryRows(final Activity activity, final ReservationDb provider) {
		ArrayList<RowValues> rows = new ArrayList<RowValues>();
		// With COLLATE NOCASE, names sort without regard to ASCII case, so "apple" comes before
		// "Banana".
		String orderBy = activity.getString(R.string.tc_srvc_name) + " COLLATE NOCASE";
		Cursor cursor = provider.getWritableDatabase().query(activity.getString(R.string.db_tbl_service), null,
				null, null, null, null, orderBy, null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// The id is read here because readRow leaves it out, and RowValues pairs it with
				// the column values.
				rows.add(new RowValues(cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.tc_id))),
						readRow(activity, cursor)));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		return rows;
	}

	/**
	 * The cursor must already sit on a row. Columns are found by name, so their order in the table
	 * does not matter. Price is read as a double and the three flags as ints.
	 */
	private static ContentValues readRow(final Activity activity, final Cursor cursor) {
		ContentValues values = new ContentValues();
		values.put(activity.getString(R.string.tc_srvc_name),
				cursor.getString(cursor.getColumnIndex(activity.getString(R.string.tc_srvc_name))));
		values.put(activity.getString(R.string.tc_srvc_note),
				cursor.getString(cursor.getColumnIndex(activity.getString(R.string.tc_srvc_note))));
		values.put(activity.getString(R.string.tc_srvc_is_default),
				cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.tc_srvc_is_default))));
		values.put(activity.getString(R.string.tc_srvc_enabled),
				cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.tc_srvc_enabled))));
		values.put(activity.getString(R.string.tc_srvc_def_dur_mins),
				cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.tc_srvc_def_dur_mins))));
		values.put(activity.getString(R.string.tc_srvc_price),
				cursor.getDouble(cursor.getColumnIndex(activity.getString(R.string.tc_srvc_price))));
		return values;
	}
}
