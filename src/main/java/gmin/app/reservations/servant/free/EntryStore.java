package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The history table's store (db_tbl_history, created by SettingsStore.createTablesIfMissing and
 * CsAppStartActivity.initDatabase): list, read, update and delete entries, and the backup's
 * export / import / delete-all under table tag a40f.
 */
public class EntryStore {

    // Data columns in table order; the backup field tag of a column is its index here.
    private static final int[] COLUMNS = {
            R.string.tc_hist_complete_ts, R.string.tc_hist_title, R.string.tc_hist_td_due_ts,
            R.string.tc_hist_rsv_grp_name, R.string.tc_hist_rsv_from_ts, R.string.tc_hist_rsv_to_ts,
            R.string.tc_hist_rsv_dur, R.string.tc_hist_desc, R.string.tc_hist_progress,
            R.string.tc_hist_closing_comment, R.string.tc_hist_rsv_participants_text,
            R.string.tc_hist_rsv_services_text, R.string.tc_hist_rsv_paymentTotal,
            R.string.tc_hist_rsv_paymentDiscount, R.string.tc_hist_rsv_paymentAdvance,
            R.string.tc_hist_rsv_paymentDeposit, R.string.tc_hist_rsv_paymentUnit,
            R.string.tc_hist_rsv_employee_text, R.string.tc_hist_rsv_resource_text,
            R.string.tc_hist_rsv_adults_cnt, R.string.tc_hist_rsv_children_cnt,
            R.string.tc_hist_rsv_loc_lat, R.string.tc_hist_rsv_loc_lon };
    // Column types: L long (dates in ms), S text, D real, I integer.
    private static final String TYPES = "LSLSLLSSSSSSDDDDSSSIIDD";

    /**
     * Entries completed within the period, newest first. limit: 1 today, 2 since yesterday, 3 the
     * last 7 days, 4 the last month, 5 all; a value outside 1..5 uses initialLimit.
     */
    public static List<RowValues> getEntries(Activity activity, ReservationDb db, int limit, int initialLimit) {
        ArrayList<RowValues> rows = new ArrayList<RowValues>();
        if (limit < 1 || limit > 5) limit = initialLimit;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        switch (limit) {
            case 1: break;
            case 2: cal.add(Calendar.DATE, -1); break;
            case 3: cal.add(Calendar.DATE, -6); break;
            case 4: cal.add(Calendar.MONTH, -1); break;
            default: cal = null;
        }
        String completeCol = activity.getString(R.string.tc_hist_complete_ts);
        String where = null;
        String[] whereArgs = null;
        if (cal != null) {
            where = completeCol + " >= ?";
            whereArgs = new String[]{"" + cal.getTimeInMillis()};
        }
        Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_history),
                null, where, whereArgs, null, null, completeCol + " DESC, _id DESC");
        if (cursor != null) {
            while (cursor.moveToNext())
                rows.add(new RowValues(cursor.getLong(cursor.getColumnIndex("_id")), readRow(activity, cursor)));
            cursor.close();
        }
        return rows;
    }

    /** All data columns of one entry, or null when no entry has this id. */
    public static ContentValues getEntryValues(long entryId, Activity activity, ReservationDb db) {
        ContentValues values = null;
        Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_history),
                null, "_id = ?", new String[]{"" + entryId}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) values = readRow(activity, cursor);
            cursor.close();
        }
        return values;
    }

    /** Writes the given columns of one entry; true when a row was changed. */
    public static boolean updateEntry(long entryId, ContentValues values, Activity activity, ReservationDb db) {
        return db.getWritableDatabase().update(activity.getString(R.string.db_tbl_history),
                values, "_id = ?", new String[]{"" + entryId}) > 0;
    }

    /** Deletes one entry; true when a row was deleted. */
    public static boolean deleteEntry(long entryId, Activity activity, ReservationDb db) {
        return db.getWritableDatabase().delete(activity.getString(R.string.db_tbl_history),
                "_id = ?", new String[]{"" + entryId}) > 0;
    }

    /** Empties the history table (backup restore without merge). */
    public static void deleteAllEntries(Activity activity, ReservationDb db) {
        db.getWritableDatabase().delete(activity.getString(R.string.db_tbl_history), null, null);
    }

    /**
     * Backup lines in the format of TodoTaskStore.exportTasks: the table tag before the first row,
     * then per row the dr-wrapped id and each column Base64-encoded under its field tag. Null when
     * the table is empty.
     */
    public static ArrayList<String> exportEntries(Activity activity, ReservationDb db) {
        ArrayList<String> items = new ArrayList<String>();
        String lt = activity.getString(R.string.lt);
        String nlt = activity.getString(R.string.nlt);
        String gt = activity.getString(R.string.gt);
        String dr = activity.getString(R.string.dr);
        String ndr = activity.getString(R.string.ndr);
        String prefix = activity.getString(R.string.ltt) + activity.getString(R.string.a40f)
                + activity.getString(R.string.nltt);

        Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_history),
                null, null, null, null, null, "_id ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContentValues values = readRow(activity, cursor);
                StringBuilder item = new StringBuilder(prefix);
                item.append(dr).append(cursor.getLong(cursor.getColumnIndex("_id"))).append(gt);
                for (int i = 0; i < COLUMNS.length; i++) {
                    Object value = values.get(activity.getString(COLUMNS[i]));
                    item.append(lt).append(i).append(gt)
                            .append(BackupHelper.encodeBase64(value == null ? "" : value.toString()))
                            .append(nlt).append(i).append(gt);
                }
                item.append(ndr);
                items.add(item.toString());
                prefix = "";
            }
            cursor.close();
        }
        return items.isEmpty() ? null : items;
    }

    /**
     * Stores one entry read from a backup (fields as split by BackupHelper.importBackup). An entry
     * equal in completion time, title and reservation start to a stored one updates that one, any
     * other is added with a new id. A field that does not parse drops the entry.
     */
    public static void importEntry(Activity activity, ReservationDb db, long entryId, String[] fields) {
        String lt = activity.getString(R.string.lt);
        String gt = activity.getString(R.string.gt);
        ContentValues values = new ContentValues();
        try {
            for (String field : fields) {
                for (int i = 0; i < COLUMNS.length; i++) {
                    if (!field.startsWith(lt + i + gt)) continue;
                    String text = BackupHelper.decodeBase64(field.substring((lt + i + gt).length()));
                    String col = activity.getString(COLUMNS[i]);
                    switch (TYPES.charAt(i)) {
                        case 'L': values.put(col, Long.parseLong(text.trim())); break;
                        case 'I': values.put(col, Integer.parseInt(text.trim())); break;
                        case 'D': values.put(col, Double.parseDouble(text.trim())); break;
                        default: values.put(col, text);
                    }
                }
            }
        } catch (Exception e) {
            return;
        }
        if (values.size() == 0) return;

        String completeCol = activity.getString(COLUMNS[0]);
        String titleCol = activity.getString(COLUMNS[1]);
        String fromCol = activity.getString(COLUMNS[4]);
        long existingId = -1;
        if (values.containsKey(completeCol) && values.containsKey(fromCol)) {
            Cursor cursor = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_history),
                    new String[]{"_id"}, completeCol + " = ? AND " + fromCol + " = ? AND " + titleCol + " = ?",
                    new String[]{values.getAsString(completeCol), values.getAsString(fromCol),
                            values.getAsString(titleCol) == null ? "" : values.getAsString(titleCol)},
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) existingId = cursor.getLong(0);
                cursor.close();
            }
        }
        if (existingId != -1) updateEntry(existingId, values, activity, db);
        else db.getWritableDatabase().insertOrThrow(activity.getString(R.string.db_tbl_history), null, values);
    }

    private static ContentValues readRow(Context context, Cursor cursor) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            String col = context.getString(COLUMNS[i]);
            int ix = cursor.getColumnIndex(col);
            if (ix < 0) continue;
            switch (TYPES.charAt(i)) {
                case 'L': values.put(col, cursor.isNull(ix) ? -1L : cursor.getLong(ix)); break;
                case 'I': values.put(col, cursor.getInt(ix)); break;
                case 'D': values.put(col, cursor.getDouble(ix)); break;
                default: values.put(col, cursor.isNull(ix) ? "" : cursor.getString(ix));
            }
        }
        return values;
    }
}
