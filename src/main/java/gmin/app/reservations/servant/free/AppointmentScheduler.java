/*
 * Expands an appointment and its repeat rule into a series of dated rows in the appointment table,
 * or walks the same dates only to look for clashes with existing appointments.
 * checkAndInsertAppointment steps a Calendar forward from the start date by the repeat mode. For
 * each date it either calls hasCollision or inserts a row. In insert mode it first calls
 * deleteAppointmentSeries, so saving an edited series replaces its old rows rather than adding to
 * them. Table and column names all come from string resources, and both the scheduling and the
 * clash check read the collision-alert setting through SettingsStore.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;
import java.util.Locale;

public class AppointmentScheduler {
    static String ID_COLUMN = "_id";
    public static boolean sActive = true;
    public static boolean sEnabled = false;

    /**
     * Returns a map with "v", set to the NO_COLLISIONS_FOUND or COLLISION_DETECTED resource
     * integer, and "dt", either empty or the formatted date of the first clash. In check mode it
     * stops at the first clashing date. In any other mode it rewrites the series and reports no
     * collisions. A seq id of -1 in cValues marks a new series, whose id becomes that of its first
     * inserted row.
     */
    public static ContentValues checkAndInsertAppointment(Activity unused, ReservationDb dbDataSource, ContentValues cValues, int mode)  {
        ContentValues returnCVals = new ContentValues();

        // Null or sparse input returns the empty map with no "v" key, so callers cannot assume
        // that key is present.
        if (cValues == null || cValues.size() < 5)
            return returnCVals;

        long counter;
        System.currentTimeMillis();
        // The cap is tested before it is decremented, once per repeat, so a series holds at most
        // 3652 dates, about ten years of daily repeats.
        int key, i, iMaxScheduledCount = 3650;   // upper bound on the number of repeat iterations

        SettingsStore settings = new SettingsStore(unused);
        ContentValues configValues = settings.readConfigValues(unused);

        // With alerts turned off, the answer is fixed as no collisions up front. The loop still
        // runs, but hasCollision then returns false for every date, so nothing overwrites that
        // answer. In any other mode the old rows of the series are deleted before the new ones go
        // in, so an edit leaves no duplicates; a seq id of -1 deletes nothing.
        if (mode == unused.getResources().getInteger(R.integer.ONLY_CHECK_COLLISIONS)) {
            if (configValues.getAsInteger(unused.getString(R.string.app_cfg_param_alertOnCollisions)) == 0) {
                returnCVals.put("v", unused.getResources().getInteger(R.integer.NO_COLLISIONS_FOUND));
                returnCVals.put("dt", "");
            }
        } else
            deleteAppointmentSeries(cValues.getAsLong(unused.getString(R.string.tc_appointment_seq_id)), unused, dbDataSource);

        key = R.string.app_cfg_param_show_days;
        String sShowDays = configValues.getAsString(unused.getString(key));
        String[] aShowDays = sShowDays.split(",");
        int[] aIntShowDays = new int[7];
        i = 0;
        // show_days is a comma list of weekday numbers. Each one becomes a Calendar.DAY_OF_WEEK
        // value: 7 (or 0) maps to Sunday, and one is added, so "1,5,7" gives 2, 6, 1 (Monday,
        // Friday, Sunday). Slots left unfilled stay 0, which matches no weekday. Entries past the
        // seventh are ignored, and a non-numeric entry throws NumberFormatException.
        for (String sDay : aShowDays) {
            int nDay = Integer.parseInt(sDay.trim());
            if (nDay == 7)
                nDay = 0;
            aIntShowDays[i] = nDay + 1;
            i++;
            if (i > 6)
                break;
        }

        ContentValues customVals;
        customVals = new ContentValues();
        customVals.clear();

        Calendar cal = Calendar.getInstance();
        // The cursor is held at 23:59:01 of its date, near the end of that day, because its
        // millisecond value is tested against the series end date further down.
        cal.set(Calendar.SECOND, 1);
        cal.set(Calendar.YEAR, cValues.getAsInteger(unused.getString(R.string.tc_appointment_year)));
        cal.set(Calendar.MONTH, cValues.getAsInteger(unused.getString(R.string.tc_appointment_month)));
        cal.set(Calendar.DAY_OF_MONTH, cValues.getAsInteger(unused.getString(R.string.tc_appointment_day)));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        // The week of month and weekday of the first date are kept for the month-week-day rule,
        // which reuses them in every later month.
        int iWeek = cal.get(Calendar.WEEK_OF_MONTH);
        int iDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

        int iRepeatMode = cValues.getAsInteger(unused.getString(R.string.tc_appointment_repeat_mode));
        int iDayOfMonth = cValues.getAsInteger(unused.getString(R.string.tc_appointment_day));

        long millis, seqToMillis = cValues.getAsLong(unused.getString(R.string.tc_appointment_seq_to_date));
        long sequenceId = cValues.getAsLong(unused.getString(R.string.tc_appointment_seq_id));

        // Fields that are the same for every row of the series are copied once; only the date
        // columns change per pass. Rows made here always get individual_in_seq 0 and state
        // APPOINTMENT_STATE_OK.
        customVals.clear();
        customVals.put(unused.getString(R.string.tc_appointment_hour), cValues.getAsInteger(unused.getString(R.string.tc_appointment_hour)));
        customVals.put(unused.getString(R.string.tc_appointment_minute), cValues.getAsInteger(unused.getString(R.string.tc_appointment_minute)));
        customVals.put(unused.getString(R.string.tc_rsv_persons_list), cValues.getAsString(unused.getString(R.string.tc_rsv_persons_list)));
        customVals.put(unused.getString(R.string.tc_appointment_duration), cValues.getAsInteger(unused.getString(R.string.tc_appointment_duration)));
        customVals.put(unused.getString(R.string.tc_appointment_title), cValues.getAsString(unused.getString(R.string.tc_appointment_title)));
        customVals.put(unused.getString(R.string.tc_appointment_note), cValues.getAsString(unused.getString(R.string.tc_appointment_note)));
        customVals.put(unused.getString(R.string.tc_appointment_servant_id), cValues.getAsLong(unused.getString(R.string.tc_appointment_servant_id)));
        customVals.put(unused.getString(R.string.tc_appointment_state), unused.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
        customVals.put(unused.getString(R.string.tc_appointment_repeat_mode), iRepeatMode);
        customVals.put(unused.getString(R.string.tc_appointment_seq_id), sequenceId);
        customVals.put(unused.getString(R.string.tc_appointment_seq_to_date), cValues.getAsLong(unused.getString(R.string.tc_appointment_seq_to_date)));
        customVals.put(unused.getString(R.string.tc_appointment_individual_in_seq), 0);
        customVals.put(unused.getString(R.string.tc_reminder_mode), cValues.getAsInteger(unused.getString(R.string.tc_reminder_mode)));
        customVals.put(unused.getString(R.string.tc_rsv_progress_note), cValues.getAsString(unused.getString(R.string.tc_rsv_progress_note)));
        customVals.put(unused.getString(R.string.tc_sms_reminder_mode), cValues.getAsInteger(unused.getString(R.string.tc_sms_reminder_mode)));
        customVals.put(unused.getString(R.string.tc_rsv_loc_lat), cValues.getAsString(unused.getString(R.string.tc_rsv_loc_lat)));
        customVals.put(unused.getString(R.string.tc_rsv_loc_lng), cValues.getAsString(unused.getString(R.string.tc_rsv_loc_lng)));

        // Each pass handles the cursor date, then moves it by the repeat rule. The loop ends on a
        // clash in check mode, on a mode with no repeat, past the end date, or when the cap runs
        // out.
        do {
            if (mode == unused.getResources().getInteger(R.integer.ONLY_CHECK_COLLISIONS)) {
                // Time and duration come from cValues, while the date comes from the cursor. The
                // row's own _id and, for a series, its seq id are passed so that the appointment
                // is not reported as clashing with itself.
                if (hasCollision(unused, dbDataSource, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                        (int) cValues.getAsInteger(unused.getString(R.string.tc_appointment_hour)),
                        (int) cValues.getAsInteger(unused.getString(R.string.tc_appointment_minute)),
                        (int) cValues.getAsInteger(unused.getString(R.string.tc_appointment_duration)),
                        cValues.getAsLong(unused.getString(R.string.tc_appointment_servant_id)),
                        cValues.getAsLong("_id"), iRepeatMode, cValues.getAsLong(unused.getString(R.string.tc_appointment_seq_id)))) {
                    returnCVals.put("v", unused.getResources().getInteger(R.integer.COLLISION_DETECTED));
                    // dt shows the clashing date as a two-digit day, full month name and year, in
                    // the default locale.
                    returnCVals.put("dt", String.format(Locale.getDefault(), "%td %tB %tY", cal, cal, cal));
                    break;
                }
            }
            else {
                customVals.put(unused.getString(R.string.tc_appointment_year), cal.get(Calendar.YEAR));
                customVals.put(unused.getString(R.string.tc_appointment_month), cal.get(Calendar.MONTH));
                customVals.put(unused.getString(R.string.tc_appointment_day), cal.get(Calendar.DAY_OF_MONTH));
                key = R.string.db_tbl_appointment;
                // insertOrThrow raises SQLException on failure instead of returning -1.
                counter = dbDataSource.getWritableDatabase().insertOrThrow(unused.getString(key), null, customVals);
                // For a new series, the first row's id becomes the seq id. That row is updated to
                // carry it, and because customVals now holds it, every later row inserted by this
                // loop carries it too. For example, if the first insert returns 57, all rows of
                // the series get seq id 57.
                if (sequenceId == -1) {
                    String[] wargs = new String[1];
                    wargs[0] = "" + counter;
                    customVals.put(unused.getString(R.string.tc_appointment_seq_id), counter);
                    dbDataSource.getWritableDatabase().update(unused.getString(key), customVals, "_id = ?", wargs);
                    sequenceId = counter;
                }
            }

            // The repeat mode is compared against resource integers in turn. A mode matching none
            // of them is a single appointment and leaves the loop after one pass.
            i = unused.getResources().getInteger(R.integer.REPEAT_EVERY_IN_SERV_DAY_CONST_ID);
            if (iRepeatMode == i) {
                // Every service day: the weekdays that show_days leaves out are stepped over.
                int sd, skipped = 0;
                // Steps one day at a time until the weekday is listed in show days. With Monday to
                // Friday shown, a Friday moves to Monday after three steps. After seven steps it
                // stops even if no day matched, so a list naming no valid weekday cannot loop
                // forever.
                do {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    for (sd = 0; sd < 7 && cal.get(Calendar.DAY_OF_WEEK) != aIntShowDays[sd]; sd++) ;
                } while (sd == 7 && ++skipped < 7);
            } else {
                i = unused.getResources().getInteger(R.integer.REPEAT_BY_WEEK_CONST_ID);
                if (iRepeatMode == i)
                    cal.add(Calendar.WEEK_OF_MONTH, 1);
                else {
                    i = unused.getResources().getInteger(R.integer.REPEAT_BY_TWO_WEEKS_CONST_ID);
                    if (iRepeatMode == i)
                        cal.add(Calendar.WEEK_OF_MONTH, 2);
                    else {
                        i = unused.getResources().getInteger(R.integer.REPEAT_MONTH_WEEK_DAY_CONST_ID);
                        if (iRepeatMode == i) {
                            // Month-week-day rule: move into the next month and back to its first
                            // day, so the day number kept or clamped by add cannot skew the
                            // search. Then move forward to the same week of month, then forward to
                            // the same weekday.
                            cal.add(Calendar.MONTH, 1);
                            while (cal.get(Calendar.DAY_OF_MONTH) > 1)
                                cal.add(Calendar.DAY_OF_MONTH, -1);
                            while (cal.get(Calendar.WEEK_OF_MONTH) != iWeek)
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                            while (cal.get(Calendar.DAY_OF_WEEK) != iDayOfWeek)
                                cal.add(Calendar.DAY_OF_MONTH, 1);
                        } else {
                            i = unused.getResources().getInteger(R.integer.REPEAT_MONTH_DAY_CONST_ID);
                            if (iRepeatMode == i) {
                                // Month-day rule: go to the first day of the next month, then
                                // forward to the original day number. A day missing from that
                                // month is reached in a later month that has it; for example, 31
                                // January leads to 31 March, past February.
                                cal.add(Calendar.MONTH, 1);
                                while (cal.get(Calendar.DAY_OF_MONTH) > 1)
                                    cal.add(Calendar.DAY_OF_MONTH, -1);
                                while (cal.get(Calendar.DAY_OF_MONTH) != iDayOfMonth)
                                    cal.add(Calendar.DAY_OF_MONTH, 1);
                            } else {
                                i = unused.getResources().getInteger(R.integer.REPEAT_BY_YEAR_CONST_ID);
                                if (iRepeatMode == i)
                                    cal.add(Calendar.YEAR, 1);
                                else
                                    break;
                            }
                        }
                    }
                }
            }
            // The end test allows one extra day (86,400,000 ms) past the stored end. A date on the
            // end day itself, held at 23:59:01, is therefore still kept when the end is stored as
            // an earlier time that day.
            millis = cal.getTimeInMillis();
            if (iMaxScheduledCount < 0)
                break;

            if (millis > seqToMillis + 1000 * 60 * 60 * 24)
                break;

            iMaxScheduledCount--;

            for (i = 0; i < 7; i++) {
                if (cal.get(Calendar.DAY_OF_WEEK) == aIntShowDays[i]) {
                    break;
                }
            }
        } while (true);

        // Insert mode and a check with no clash both leave the map empty here, so both return
        // NO_COLLISIONS_FOUND with an empty dt.
        if (returnCVals.size() == 0) {
            returnCVals.put("v", unused.getResources().getInteger(R.integer.NO_COLLISIONS_FOUND));
            returnCVals.put("dt", "");
        }
        return returnCVals;
    }

    /**
     * Removes every appointment row whose seq id equals sequenceId. A value of -1 means no stored
     * series, so nothing is deleted.
     */
    public static void deleteAppointmentSeries (long sequenceId, Context ctx, ReservationDb dbDataSource) {
        if (sequenceId == -1)
            return;
        int key = R.string.db_tbl_appointment;
        String whereClause = ctx.getString(R.string.tc_appointment_seq_id) + " = ?";
        String[] whereArgs = new String[1];
        whereArgs[0] = "" + sequenceId;
        dbDataSource.getWritableDatabase().delete(ctx.getString(key), whereClause, whereArgs);
    }

    /**
     * Returns true, after showing an alert for the existing appointment, when an OK-state
     * appointment on the same date overlaps the interval starting at iHour:iMinute and lasting
     * iDuration minutes. The row exceptId is ignored, and so is sequenceId's series when
     * sequenceId is above -1. Returns false at once when collision alerts are off in settings.
     */
    public static boolean hasCollision (Activity unused, ReservationDb dbDataSource, int iYear, int iMonth,
                                        int iDay, int iHour, int iMinute, int iDuration, long rsvServantId, long exceptId,
                                        int iRepeatMode, long sequenceId) {

        System.currentTimeMillis();

        SettingsStore settings = new SettingsStore(unused);
        if (Integer.parseInt(settings.readConfigValue(unused.getString(R.string.app_cfg_param_alertOnCollisions))) == 0)
            return false;

        Calendar calStart = Calendar.getInstance();
        // The start and end bounds both fall on the given date, so the year, month and day range
        // filter below selects exactly that date's rows.
        calStart.set(iYear, iMonth, iDay, 0, 1);
        calStart.add(Calendar.DAY_OF_MONTH, (1 - 1));

        Calendar calFinish = Calendar.getInstance();
        calFinish.set(iYear, iMonth, iDay, 23, 59);
        calFinish.add(Calendar.DAY_OF_MONTH, (1 - 1));

        String tableName = unused.getResources().getString(R.string.db_tbl_appointment);
        String[] projection = {unused.getString(R.string.tc_appointment_year), unused.getResources().getString(R.string.tc_appointment_month), unused.getResources().getString(R.string.tc_appointment_day),
                unused.getResources().getString(R.string.tc_appointment_hour), unused.getResources().getString(R.string.tc_appointment_minute), unused.getResources().getString(R.string.tc_appointment_duration),
                unused.getResources().getString(R.string.tc_appointment_seq_id),
                unused.getResources().getString(R.string.tc_appointment_servant_id)};
        // The placeholders and bind arguments come in two shapes. With a series id, the extra
        // seq-id test shifts every later argument by one, so the selection and both argument lists
        // must change together.
        String selection = "_id <> ? AND ";
        if (sequenceId > -1)
            selection += unused.getResources().getString(R.string.tc_appointment_seq_id) + " <> ? AND ";
        selection += unused.getString(R.string.tc_appointment_state) + " = ? AND " +
                unused.getResources().getString(R.string.tc_appointment_year) + " >= ? AND " +
                unused.getResources().getString(R.string.tc_appointment_year) + " <= ? AND " +
                unused.getResources().getString(R.string.tc_appointment_month) + " >= ? AND " +
                unused.getResources().getString(R.string.tc_appointment_month) + " <= ? AND " +
                unused.getResources().getString(R.string.tc_appointment_day) + " >= ? AND " +
                unused.getResources().getString(R.string.tc_appointment_day) + " <= ?";
        String[] wargs;
        if (sequenceId > -1) {
            wargs = new String[9];
            wargs[0] = "" + exceptId;
            wargs[1] = "" + sequenceId;
            wargs[2] = "" + unused.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
            wargs[3] = "" + calStart.get(Calendar.YEAR);
            wargs[4] = "" + calFinish.get(Calendar.YEAR);
            wargs[5] = "" + calStart.get(Calendar.MONTH);
            wargs[6] = "" + calFinish.get(Calendar.MONTH);
            wargs[7] = "" + calStart.get(Calendar.DAY_OF_MONTH);
            wargs[8] = "" + calFinish.get(Calendar.DAY_OF_MONTH);
        } else {
            wargs = new String[8];
            wargs[0] = "" + exceptId;
            wargs[1] = "" + unused.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
            wargs[2] = "" + calStart.get(Calendar.YEAR);
            wargs[3] = "" + calFinish.get(Calendar.YEAR);
            wargs[4] = "" + calStart.get(Calendar.MONTH);
            wargs[5] = "" + calFinish.get(Calendar.MONTH);
            wargs[6] = "" + calStart.get(Calendar.DAY_OF_MONTH);
            wargs[7] = "" + calFinish.get(Calendar.DAY_OF_MONTH);
        }

        Cursor cur = dbDataSource.getWritableDatabase().query(tableName, projection, selection, wargs,
                null, null, null, null);
        Calendar calCandidate1 = Calendar.getInstance(), calCandidate2 = Calendar.getInstance(), calExist1 = Calendar.getInstance(), calExist2 = Calendar.getInstance();


        calCandidate1.set(iYear, iMonth, iDay, iHour, iMinute);
        calCandidate2.set(iYear, iMonth, iDay, iHour, iMinute);
        calCandidate2.add(Calendar.MINUTE, iDuration);

        // Each end of the candidate interval is pulled in by 100 ms so that back-to-back
        // appointments do not count. For example, an existing 10:00 to 11:00 slot and a candidate
        // starting at 11:00 pass without a clash, because 11:00 is not after 11:00:00.100.
        calCandidate1.add(Calendar.MILLISECOND, 100);
        calCandidate2.add(Calendar.MILLISECOND, -100);
        if (cur.moveToFirst()) {
            do {
                int xYear = cur.getInt(cur.getColumnIndex(unused.getResources().getString(R.string.tc_appointment_year)));
                int xMonth = cur.getInt(cur.getColumnIndex(unused.getResources().getString(R.string.tc_appointment_month)));
                int xDay = cur.getInt(cur.getColumnIndex(unused.getResources().getString(R.string.tc_appointment_day)));
                int xHour = cur.getInt(cur.getColumnIndex(unused.getResources().getString(R.string.tc_appointment_hour)));
                int xMinute = cur.getInt(cur.getColumnIndex(unused.getResources().getString(R.string.tc_appointment_minute)));
                int xDuration = cur.getInt(cur.getColumnIndex(unused.getResources().getString(R.string.tc_appointment_duration)));

                calExist1.set(xYear, xMonth, xDay, xHour, xMinute);
                calExist2.set(xYear, xMonth, xDay, xHour, xMinute);
                calExist2.add(Calendar.MINUTE, xDuration);
                // Two intervals overlap when each starts before the other ends. The first overlap
                // found closes the cursor and ends the search.
                if (calExist1.compareTo(calCandidate2) < 0 && calExist2.compareTo(calCandidate1) > 0) {
                    cur.close();
                    DateTimeFormats.showCollisionAlert(unused, xYear, xMonth, xDay, xHour, xMinute);
                    return true;
                }

            } while (cur.moveToNext());
        }
        cur.close();

        return false;
    }
}
