/*
 * Reads and writes rows of the servant table through the database that ReservationDb hands out,
 * with every table and most column names looked up from string resources instead of being written
 * inline. Lookups signal "nothing found" in different ways, as -1, null, an empty ContentValues or
 * an empty list, so each caller has to test for the form its method uses. The three mapIdTo
 * methods build maps keyed by _id on top of loadServantSummaries. exportServants turns each row
 * into a string of tagged Base64 fields, and importServant parses that same shape back, either
 * inserting a row or, with overwrite, updating the local row that has the same const id.
 * resetRdbIds, findIdByRdbId, deleteTemporaryServants and the overwrite import all work on the
 * rdb_id column, where -1 is the value the reset writes and the delete removes.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds only static methods and one static array, and keeps no state between calls, so every
 * method reads the database afresh.
 */
public class ServantDb {
	/**
	 * Sixteen entries: -1 at index 0, then each value from 0 to 14 exactly once.
	 */
	public static int[] slotOrder = { -1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10 };


	/**
	 * Maps a const id to a selector drawable by comparing it in turn with the fifteen
	 * SERVANT*_CONST_ID integer resources. The first equal resource wins, so if two resources hold
	 * the same value, the lower-numbered drawable is returned.
	 */
	public static int getServantIconRes(final Context context, final int servantConstId) {
		// Fallback for an id that matches none of the resources. Callers therefore always get a
		// drawable; for example, an id of -1 yields service1_selector unless some resource equals
		// -1.
		int servantIconRes = R.drawable.service1_selector;
		// Matching SERVANT1 gives the same drawable as matching nothing, so the result alone
		// cannot tell a SERVANT1 row from an unknown id.
		if (servantConstId == context.getResources().getInteger(R.integer.SERVANT1_CONST_ID)) {
			servantIconRes = R.drawable.service1_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT2_CONST_ID)) {
			servantIconRes = R.drawable.service2_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT3_CONST_ID)) {
			servantIconRes = R.drawable.service3_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT4_CONST_ID)) {
			servantIconRes = R.drawable.service4_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT5_CONST_ID)) {
			servantIconRes = R.drawable.service5_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT6_CONST_ID)) {
			servantIconRes = R.drawable.service6_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT7_CONST_ID)) {
			servantIconRes = R.drawable.service7_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT8_CONST_ID)) {
			servantIconRes = R.drawable.service8_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT9_CONST_ID)) {
			servantIconRes = R.drawable.service9_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT10_CONST_ID)) {
			servantIconRes = R.drawable.service10_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT11_CONST_ID)) {
			servantIconRes = R.drawable.service11_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT12_CONST_ID)) {
			servantIconRes = R.drawable.service12_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT13_CONST_ID)) {
			servantIconRes = R.drawable.service13_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
			servantIconRes = R.drawable.service14_selector;
		} else if (servantConstId == context.getResources().getInteger(R.integer.SERVANT15_CONST_ID)) {
			servantIconRes = R.drawable.service15_selector;
		}

		return servantIconRes;
	}


	/**
	 * Returns the _id of a row whose const id equals servantConstId, or -1 when there is none.
	 * importServant uses that -1 to choose between inserting and updating.
	 */
	private static long findIdByConstId(final Activity activity, final ReservationDb provider, final int servantConstId) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		String[] projection = { activity.getResources().getString(R.string.tc_id),
						activity.getResources().getString(R.string.tc_servant_const_id) };

		String where = activity.getResources().getString(R.string.tc_servant_const_id) + " = ?";
		// The id is bound as a query argument in its decimal string form rather than spliced into
		// the where text.
		String[] whereArgs = { "" + servantConstId };
		// No ORDER BY is given, so if several rows share the const id, which one comes first is up
		// to SQLite.
		Cursor cursor = provider.getWritableDatabase().query(table, projection, where, whereArgs, null, null, null, null);

		long foundRowId = -1;
		// moveToFirst is false on an empty result, leaving foundRowId at -1.
		if (cursor != null && cursor.moveToFirst()) {
			foundRowId = cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
		}
		// Closing here, outside the found branch, releases the cursor on both the found and the
		// not-found path.
		if (cursor != null) {
			cursor.close();
		}

		return foundRowId;
	}


	/**
	 * Same lookup as findIdByConstId, but keyed on rdb_id. Passing -1 finds one of the rows that
	 * resetRdbIds reset, if any remain.
	 */
	public static long findIdByRdbId(final Activity activity, final ReservationDb provider, final long rdbId) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		String[] projection = { activity.getResources().getString(R.string.tc_id),
						activity.getResources().getString(R.string.tc_rdb_id) };

		String where = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] whereArgs = { "" + rdbId };
		Cursor cursor = provider.getWritableDatabase().query(table, projection, where, whereArgs, null, null, null, null);

		long foundRowId = -1;
		if (cursor != null && cursor.moveToFirst()) {
			foundRowId = cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id)));
		}
		if (cursor != null) {
			cursor.close();
		}

		return foundRowId;
	}


	/**
	 * Adds values as a new row and returns its rowid. insertOrThrow raises SQLException when the
	 * insert fails instead of returning -1, so callers such as importServant get an exception
	 * rather than a sentinel.
	 */
	public static long insertServant(final ContentValues values, final Activity activity, final ReservationDb provider) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		return provider.getWritableDatabase().insertOrThrow(table, null, values);
	}


	/**
	 * Reads the row with the given _id into a ContentValues keyed by column name, or returns null
	 * when no row has that id. The _id and rdb_id columns are not copied, so the result carries
	 * neither of them into a later insert or update.
	 */
	public static ContentValues loadServant(final long rowId, final Context context, final ReservationDb provider) {
		String table = context.getResources().getString(R.string.db_tbl_servant);
		String[] projection = { "*" };
		String where = context.getResources().getString(R.string.tc_id) + " = ?";
		String[] whereArgs = { "" + rowId };
		Cursor cursor = provider.getWritableDatabase().query(table, projection, where, whereArgs, null, null, null, null);

		ContentValues values = null;
		// Only the first matching row is read; values stays null on an empty result, which is how
		// callers see "not found".
		if (cursor != null && cursor.moveToFirst()) {
			values = new ContentValues();
			values.put(
							context.getResources().getString(R.string.tc_servant_phonebook_id),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_phonebook_id))));
			values.put(context.getResources().getString(R.string.tc_servant_surname),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			values.put(context.getResources().getString(R.string.tc_servant_name),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			values.put(context.getResources().getString(R.string.tc_servant_tel_no),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_tel_no))));
			values.put(context.getResources().getString(R.string.tc_servant_email),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_email))));
			values.put(context.getResources().getString(R.string.tc_servant_note),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_note))));
			values.put(context.getResources().getString(R.string.tc_servant_is_default),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			values.put(context.getResources().getString(R.string.tc_servant_available),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
			values.put(context.getResources().getString(R.string.tc_servant_const_id),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
			// List position is included here, and exportServants reads this ContentValues for all
			// ten tagged fields.
			values.put(
							context.getResources().getString(R.string.tc_grp_list_position),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));
		}
		if (cursor != null) {
			cursor.close();
		}

		return values;
	}


	/**
	 * Returns the first row whose is_default flag is 1, this time including _id, but without
	 * phonebook id, phone, email, note or list position. When no row is flagged it returns an
	 * empty ContentValues, never null, so callers must test for a missing key rather than for
	 * null.
	 */
	public static ContentValues loadDefaultServant(final Context context, final ReservationDb provider) {
		ContentValues values = new ContentValues();
		String table = context.getResources().getString(R.string.db_tbl_servant);
		String[] projection = { "*" };
		String where = context.getResources().getString(R.string.tc_servant_is_default) + " = ?";
		// setDefaultServant leaves one flagged row, but importServant can write the flag from a
		// backup, so several rows may match; with no ORDER BY, which one is read is not fixed.
		String[] whereArgs = { "1" };
		Cursor cursor = provider.getWritableDatabase().query(table, projection, where, whereArgs, null, null, null, null);

		if (cursor != null && cursor.moveToFirst()) {
			values.put(context.getResources().getString(R.string.tc_id),
							cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
			values.put(context.getResources().getString(R.string.tc_servant_surname),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
			values.put(context.getResources().getString(R.string.tc_servant_name),
							cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
			values.put(context.getResources().getString(R.string.tc_servant_is_default),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_is_default))));
			values.put(context.getResources().getString(R.string.tc_servant_available),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
			values.put(context.getResources().getString(R.string.tc_servant_const_id),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
		}
		if (cursor != null) {
			cursor.close();
		}

		return values;
	}


	/**
	 * Loads every servant with all detail columns except rdb_id, each paired with its _id in a
	 * RowValues, in the same order as loadServantSummaries. Returns null, not an empty list, when
	 * the table is empty or the query gives no cursor, unlike loadServantSummaries.
	 */
	public static ArrayList<RowValues> loadAllServants(final Activity activity, final ReservationDb provider) {
		ArrayList<RowValues> data = new ArrayList<RowValues>();
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		String[] projection = { "*" };
		// Sort keys are list position, then const id, surname and name; COLLATE NOCASE attaches
		// only to the last term, so only name is compared case-insensitively. Example: rows (pos
		// 0, const 5), (pos 0, const 3), (pos 1, const 0) come out as const 3, const 5, const 0.
		String orderBy = activity.getResources().getString(R.string.tc_grp_list_position) + ","
						+ activity.getResources().getString(R.string.tc_servant_const_id) + ","
						+ activity.getResources().getString(R.string.tc_servant_surname) + ","
						+ activity.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
		Cursor cursor = provider.getWritableDatabase().query(table, projection, null, null, null, null, orderBy, null);

		int counter = 0;
		ContentValues values;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));
				values = new ContentValues();
				values.put(activity.getResources().getString(R.string.tc_servant_phonebook_id),
								cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_phonebook_id))));
				values.put(activity.getResources().getString(R.string.tc_servant_surname),
								cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_surname))));
				values.put(activity.getResources().getString(R.string.tc_servant_name),
								cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_name))));
				values.put(activity.getResources().getString(R.string.tc_servant_tel_no),
								cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_tel_no))));
				values.put(activity.getResources().getString(R.string.tc_servant_email),
								cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_email))));
				values.put(activity.getResources().getString(R.string.tc_servant_note),
								cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_note))));
				values.put(activity.getResources().getString(R.string.tc_servant_is_default),
								cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_is_default))));
				values.put(activity.getResources().getString(R.string.tc_servant_available),
								cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_available))));
				values.put(activity.getResources().getString(R.string.tc_servant_const_id),
								cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_servant_const_id))));

				RowValues rowValues = new RowValues(rowId, values);
				// counter always equals data.size() at this point, so the indexed add appends in
				// cursor order.
				data.add(counter++, rowValues);

			} while (cursor.moveToNext());
		} else {
			// No rows: the list built above is discarded and null is returned.
			data = null;
		}
		if (cursor != null) {
			cursor.close();
		}

		return data;
	}


	/**
	 * Maps each _id to surname and name joined with no separator, e.g. surname "A" and name "B"
	 * give "AB". A null surname or name is turned into the text "null" by string concatenation.
	 */
	public static HashMap<Long, String> mapIdToName(Context context, ReservationDb provider) {
		HashMap<Long, String> fullNames = new HashMap<Long, String>();
		// loadServantSummaries returns an empty list rather than null when there are no rows, so
		// the loop simply runs zero times and an empty map is returned.
		ArrayList<RowValues> allServants = ServantDb.loadServantSummaries(context, provider);
		for (RowValues servant : allServants) {
			fullNames.put(
							servant.getRowId(),
							servant.getValues().getAsString(context.getResources().getString(R.string.tc_servant_surname))
											+ servant.getValues().getAsString(context.getResources().getString(R.string.tc_servant_name)));
		}

		return fullNames;
	}


	/**
	 * Maps each _id to its const id, in the order loadServantSummaries returns the rows.
	 */
	public static HashMap<Long, Integer> mapIdToConstId(Context context, ReservationDb provider) {
		HashMap<Long, Integer> constIds = new HashMap<Long, Integer>();
		ArrayList<RowValues> allServants = ServantDb.loadServantSummaries(context, provider);
		for (RowValues servant : allServants) {
			// loadServantSummaries always puts the const id, read with getInt, so getAsInteger has
			// a value to unbox here.
			constIds.put(
							servant.getRowId(),
							new Integer(servant.getValues().getAsInteger(context.getResources().getString(R.string.tc_servant_const_id))
											.intValue()));
		}

		return constIds;
	}


	/**
	 * Maps each _id to the drawable that getServantIconRes picks for the row's const id; rows
	 * whose const id matches no resource get service1_selector.
	 */
	public static HashMap<Long, Integer> mapIdToIconRes(Context context, ReservationDb provider) {
		HashMap<Long, Integer> iconRes = new HashMap<Long, Integer>();
		ArrayList<RowValues> allServants = ServantDb.loadServantSummaries(context, provider);
		for (RowValues servant : allServants) {
			iconRes.put(
							servant.getRowId(),
							new Integer(getServantIconRes(context, servant.getValues()
											.getAsInteger(context.getResources().getString(R.string.tc_servant_const_id)).intValue())));
		}

		return iconRes;
	}


	/**
	 * Lighter query than loadAllServants: it reads only _id, surname, name, const id, availability
	 * and list position, sorted the same way. Returns an empty list, never null, which the three
	 * mapIdTo methods rely on to loop without a null check.
	 */
	public static ArrayList<RowValues> loadServantSummaries(final Context context, final ReservationDb provider) {
		ArrayList<RowValues> data = new ArrayList<RowValues>();
		String table = context.getResources().getString(R.string.db_tbl_servant);
		String[] projection = { context.getResources().getString(R.string.tc_id),
						context.getResources().getString(R.string.tc_servant_surname),
						context.getResources().getString(R.string.tc_servant_name),
						context.getResources().getString(R.string.tc_servant_const_id),
						context.getResources().getString(R.string.tc_servant_available),
						context.getResources().getString(R.string.tc_grp_list_position) };
		String orderBy = context.getResources().getString(R.string.tc_grp_list_position) + ","
						+ context.getResources().getString(R.string.tc_servant_const_id) + ","
						+ context.getResources().getString(R.string.tc_servant_surname) + ","
						+ context.getResources().getString(R.string.tc_servant_name) + " COLLATE NOCASE";
		Cursor cursor = provider.getWritableDatabase().query(table, projection, null, null, null, null, orderBy, null);

		int counter = 0;
		ContentValues values;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				values = new ContentValues();
				values.put(context.getResources().getString(R.string.tc_servant_surname),
								cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_surname))));
				values.put(context.getResources().getString(R.string.tc_servant_name),
								cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_name))));
				values.put(context.getResources().getString(R.string.tc_servant_const_id),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_const_id))));
				values.put(context.getResources().getString(R.string.tc_servant_available),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_servant_available))));
				values.put(context.getResources().getString(R.string.tc_grp_list_position),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_grp_list_position))));

				RowValues rowValues = new RowValues(rowId, values);
				// Same appending indexed add as in loadAllServants; counter tracks the list size.
				data.add(counter++, rowValues);

			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}

		return data;
	}


	/**
	 * Updates only the columns whose keys are present in values on the row with _id = rowId,
	 * leaving the others untouched. It returns true whether or not a row matched, because the
	 * count from update is not used.
	 */
	public static boolean updateServant(final long rowId, final ContentValues values, final Activity activity, final ReservationDb provider) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		// The column is written literally as _id here, while other methods read it from
		// R.string.tc_id; both spellings have to name the same column.
		String where = "_id = ?";
		String[] whereArgs = { "" + rowId };
		provider.getWritableDatabase().update(table, values, where, whereArgs);

		return true;
	}

	/**
	 * Removes every row whose rdb_id is -1. After resetRdbIds followed by overwrite imports, the
	 * rows left at -1 are those that no imported record matched or created, because each touched
	 * row gets the record's rdbId.
	 */
	public static void deleteTemporaryServants(final Activity activity, final ReservationDb provider) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		String where = activity.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] whereArgs = { "-1" };
		provider.getWritableDatabase().delete(table, where, whereArgs);
	}

	/**
	 * Deletes every row. With a null where clause, delete returns the number of rows removed, so
	 * the result is false only when the table was already empty.
	 */
	public static boolean deleteAllServants(final Activity activity, final ReservationDb provider) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		int deleteCount = provider.getWritableDatabase().delete(table, null, null);

		return (deleteCount >= 1) ? true : false;
	}


	/**
	 * Makes rowId the single default servant and also marks it available, using two updates whose
	 * order matters.
	 */
	public static void setDefaultServant(final Context context, final ReservationDb provider, final long rowId) {
		String table = context.getResources().getString(R.string.db_tbl_servant);
		String where = "_id = ?";
		String[] whereArgs = { "" + rowId };
		ContentValues values = new ContentValues();

		// First clears the flag on every row through a null where clause; running this after the
		// second update would clear the new default as well.
		values.put(context.getResources().getString(R.string.tc_servant_is_default), 0);
		provider.getWritableDatabase().update(table, values, null, null);

		// The same ContentValues is emptied and refilled so that the second update carries both
		// is_default and available.
		values.clear();
		values.put(context.getResources().getString(R.string.tc_servant_is_default), 1);
		values.put(context.getResources().getString(R.string.tc_servant_available), 1);
		// If no row has this _id, the clearing update has already been applied, so the table ends
		// with no default and loadDefaultServant returns an empty ContentValues.
		provider.getWritableDatabase().update(table, values, where, whereArgs);
	}


	/**
	 * Parses one encoded servant, in the tagged form exportServants writes, into column values and
	 * then stores it. Each element of encoded is matched on its opening tag lt + digit + gt, and
	 * everything after its first '>' up to the end of the element is Base64-decoded into the field
	 * for that digit.
	 */
	public static void importServant(final Activity activity, final ReservationDb provider, final long rdbId, final String[] encoded,
					final boolean overwrite) {
		ContentValues values = new ContentValues();
		values.clear();
		String lt = activity.getResources().getString(R.string.lt);
		String gt = activity.getResources().getString(R.string.gt);

		// decoding
		try {
			// rdbId is first stored under _id. The overwrite path removes it again, while the
			// plain insert path keeps it, so a record inserted without overwrite gets _id equal to
			// rdbId.
			values.put(activity.getResources().getString(R.string.tc_id), rdbId);
			for (String str : encoded) {
				// Tags 0 to 9 map to the same ten fields, in the same order, as in exportServants;
				// an element with any other prefix is skipped without error.
				if (str.startsWith(lt + "0" + gt)) {
					// Numeric fields go through new Integer(String), so decoded text that is not a
					// whole number throws NumberFormatException, which is caught below.
					values.put(activity.getResources().getString(R.string.tc_servant_phonebook_id),
									new Integer(BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length()))));
				} else if (str.startsWith(lt + "1" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_surname),
									BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length())));
				} else if (str.startsWith(lt + "2" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_name),
									BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length())));
				} else if (str.startsWith(lt + "3" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_tel_no),
									BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length())));
				} else if (str.startsWith(lt + "4" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_email),
									BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length())));
				} else if (str.startsWith(lt + "5" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_note),
									BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length())));
				} else if (str.startsWith(lt + "6" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_is_default),
									new Integer(BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length()))));
				} else if (str.startsWith(lt + "7" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_available),
									new Integer(BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length()))));
				} else if (str.startsWith(lt + "8" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_servant_const_id),
									new Integer(BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length()))));
				} else if (str.startsWith(lt + "9" + gt)) {
					values.put(activity.getResources().getString(R.string.tc_grp_list_position),
									new Integer(BackupHelper.decodeBase64(str.substring(str.indexOf(">") + 1, str.length()))));
				}
			}
		}
		// decoding error
		catch (Exception e) {
			// Any exception during decoding discards the whole record: values becomes null and
			// nothing is written for it.
			values = null;
		}

		// no decoding error
		if (values != null) {
			// With overwrite, a record updates the local row with the same const id if there is
			// one, and is inserted otherwise.
			if (overwrite) {
				// 1. find local rowId by const service id
				long foundRowId =
								findIdByConstId(activity, provider,
												values.getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id))
																.intValue());

				// 2. set rdb_id
				values.put(activity.getResources().getString(R.string.tc_rdb_id), new Long(rdbId));

				// 3. insert or update
				values.remove(activity.getResources().getString(R.string.tc_id));
				// A local match exists, so the row is updated in place instead of adding a second
				// row with that const id.
				if (foundRowId != -1) {
					// The const id already equals the matched row's value, so it is dropped from
					// the update; the remaining decoded fields and the new rdb_id overwrite that
					// row.
					values.remove(activity.getResources().getString(R.string.tc_servant_const_id));
					updateServant(foundRowId, values, activity, provider);
				} else {
					// No local row has this const id, so the record becomes a new row with rdb_id
					// set and _id assigned by SQLite.
					insertServant(values, activity, provider);
				}
			} else {
				// Without overwrite, the record is always inserted as decoded, with _id = rdbId
				// and no rdb_id value written.
				insertServant(values, activity, provider);
			}
		}
	}


	/**
	 * Encodes every servant row as one string and returns them in a list, or null when the table
	 * is empty or the query gives no cursor. Only _id is queried here; loadServant then fetches
	 * each row's fields, one extra query per row.
	 */
	public static ArrayList<String> exportServants(final Activity activity, final ReservationDb provider) {
		ArrayList<String> allEncodedServants = new ArrayList<String>();
		String table = activity.getResources().getString(R.string.db_tbl_servant);
		String ltt = activity.getResources().getString(R.string.a2f);
		String[] projection = { activity.getResources().getString(R.string.tc_id) };
		Cursor cursor = provider.getWritableDatabase().query(table, projection, null, null, null, null, null, null);

		String lt = activity.getResources().getString(R.string.lt);
		String nlt = activity.getResources().getString(R.string.nlt);
		String gt = activity.getResources().getString(R.string.gt);
		String dr = activity.getResources().getString(R.string.dr);
		String ndr = activity.getResources().getString(R.string.ndr);
		// The first block starts with a header built from the ltt, a2f and nltt resources.
		// currentServant is reset to an empty string after each add, so only the first list
		// element carries that header.
		String currentServant = activity.getResources().getString(R.string.ltt) + ltt + activity.getResources().getString(R.string.nltt);

		int counter = 0;
		if (cursor != null && cursor.moveToFirst()) {
			do {
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.tc_id))));

				// data block begin
				currentServant += dr + rowId + gt;

				// fields
				ContentValues values = ServantDb.loadServant(rowId.longValue(), activity, provider);
				// Wrapped in RowValues only to read the fields back; the rowId itself has already
				// gone into the block opening.
				RowValues rowValues = new RowValues(rowId, values);
				// Each field is framed as lt, digit, gt, then the Base64 of the value's text, then
				// nlt, digit, gt. The digit is the tag that importServant matches, and a value is
				// turned into text with "" + value, so an integer 3 is encoded from "3".
				currentServant = currentServant + lt + "0" + gt + BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_servant_phonebook_id))) + nlt + "0"
								+ gt;
				currentServant = currentServant + lt + "1" + gt + BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_servant_surname))) + nlt + "1"
								+ gt;
				currentServant = currentServant + lt + "2" + gt + BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_servant_name))) + nlt + "2"
								+ gt;
				currentServant = currentServant + lt + "3" + gt + BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_servant_tel_no))) + nlt + "3"
								+ gt;
				currentServant = currentServant
								+ lt
								+ "4"
								+ gt
								+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_servant_email)))
								+ nlt + "4" + gt;
				currentServant = currentServant + lt + "5" + gt + BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(activity.getResources().getString(R.string.tc_servant_note))) + nlt + "5"
								+ gt;
				currentServant = currentServant
								+ lt
								+ "6"
								+ gt
								+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_servant_is_default)))
								+ nlt + "6" + gt;
				currentServant = currentServant
								+ lt
								+ "7"
								+ gt
								+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_servant_available)))
								+ nlt + "7" + gt;
				currentServant = currentServant
								+ lt
								+ "8"
								+ gt
								+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_servant_const_id)))
								+ nlt + "8" + gt;
				currentServant = currentServant
								+ lt
								+ "9"
								+ gt
								+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(activity.getResources().getString(R.string.tc_grp_list_position)))
								+ nlt + "9" + gt;

				// data block end
				currentServant += ndr;
				// counter equals the list size here, so the indexed add appends blocks in cursor
				// order.
				allEncodedServants.add(counter++, currentServant);
				// Cleared so the next row's block starts without this row's text or the header.
				currentServant = "";
				
			} while (cursor.moveToNext());
		} else {
			// null rather than an empty list, matching loadAllServants and unlike
			// loadServantSummaries.
			allEncodedServants = null;
		} 
		if(cursor != null){
			cursor.close();
		}

		return allEncodedServants;
	}

	/**
	 * Sets rdb_id to -1 on every row, so that all rows match findIdByRdbId(-1) and
	 * deleteTemporaryServants until an overwrite import writes new values into them.
	 */
	public static void resetRdbIds(final Activity activity, final ReservationDb provider) {
		String table = activity.getResources().getString(R.string.db_tbl_servant);

		ContentValues values = new ContentValues();
		values.put(activity.getResources().getString(R.string.tc_rdb_id), -1);

		provider.getWritableDatabase().update(table, values, null, null);
	}
}
