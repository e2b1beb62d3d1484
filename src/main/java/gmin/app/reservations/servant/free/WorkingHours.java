/*
 * Database helpers for the appointment table. They look up one appointment by sequence id, purge
 * old entries, mark overlapping appointments, update fields, and compute the hour span that
 * appointments cover over one or more days. findNextAppointment and the hour-range queries ignore
 * rows in the in-cache state, deleteOldAppointments leaves such rows in place, and clearCollisions
 * puts overlapping rows into that state. Month columns are compared with 0-based Calendar.MONTH
 * values. updateAppointment also notifies ReminderService and WebCalSyncState, and clearCollisions
 * calls it once per overlapping row.
 */
package gmin.app.reservations.servant.free;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.BaseColumns;

import gmin.app.reservations.ts.free.rmd.ReminderService;

import java.util.Calendar;

/**
 * Helper class handling database operations used for calculation of working
 * hours
 *
 *
 */
public class WorkingHours {
	static public boolean enabled = true;

	/**
	 * When true, findNextAppointment sorts in the direction opposite to the one its order_forward
	 * argument asks for.
	 */
	static public boolean reverseOrder;

	/**
	 * Returns the columns of at most one appointment whose sequence-id column equals time and
	 * whose state is not in-cache, or an empty ContentValues when none matches.
	 */
	static public ContentValues findNextAppointment(Context ctx,
			ReservationDb rdb, long time, boolean order_forward) {
		Resources rs = ctx.getResources();
		String tableName = rs.getString(R.string.db_tbl_appointment);
		ContentValues appValues = new ContentValues();

		final String selection = rs.getString(R.string.tc_appointment_seq_id)
				+ " = ? AND "
				+ rs.getString(R.string.tc_appointment_state) + " <> ? ";
		final String[] selectionArgs = { time + "",
				rs.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "" };

		final String[] columns = new String[] { BaseColumns._ID,
				rs.getString(R.string.tc_appointment_year),
				rs.getString(R.string.tc_appointment_month),
				rs.getString(R.string.tc_appointment_day),
				rs.getString(R.string.tc_appointment_seq_id),
				rs.getString(R.string.tc_appointment_individual_in_seq),
				rs.getString(R.string.tc_appointment_state) };

		// With reverseOrder false, order_forward true gives ASC (earliest year, month, day first)
		// and false gives DESC; reverseOrder true swaps both.
		final String ord_dir = order_forward == reverseOrder ? "DESC" : "ASC";

		final String orderBy = new StringBuilder(rs
				.getString(R.string.tc_appointment_year)).append(" ").append(
				ord_dir).append(",").append(
				rs.getString(R.string.tc_appointment_month)).append(" ")
				.append(ord_dir).append(",").append(
						rs.getString(R.string.tc_appointment_day)
								+ " " + ord_dir).toString();

		// The limit "1" means the loop below copies at most one row; _ID is read as a long and
		// every other column as an int.
		Cursor cc = rdb.getWritableDatabase().query(tableName, columns,
				selection, selectionArgs, null, null, orderBy, "1");

		if (cc.moveToFirst()) {
			do {

				appValues.put(BaseColumns._ID, cc.getLong(cc
						.getColumnIndex(BaseColumns._ID)));
				appValues.put(rs.getString(R.string.tc_appointment_year), cc
						.getInt(cc.getColumnIndex(rs
								.getString(R.string.tc_appointment_year))));
				appValues.put(ctx.getResources().getString(
						R.string.tc_appointment_month), cc.getInt(cc
						.getColumnIndex(rs
								.getString(R.string.tc_appointment_month))));
				appValues.put(ctx.getResources().getString(
						R.string.tc_appointment_day), cc.getInt(cc
						.getColumnIndex(rs
								.getString(R.string.tc_appointment_day))));
				appValues.put(ctx.getResources().getString(
						R.string.tc_appointment_seq_id), cc.getInt(cc
						.getColumnIndex(rs
								.getString(R.string.tc_appointment_seq_id))));
				appValues
						.put(
								ctx
										.getResources()
										.getString(
												R.string.tc_appointment_individual_in_seq),
								cc
										.getInt(cc
												.getColumnIndex(rs
														.getString(R.string.tc_appointment_individual_in_seq))));
				appValues.put(rs.getString(R.string.tc_appointment_state), cc
						.getInt(cc.getColumnIndex(rs
								.getString(R.string.tc_appointment_state))));

			} while (cc.moveToNext());
		}
		return appValues;
	}

	/**
	 * Deletes appointments in the past older then N days
	 * 
	 * @param ctx
	 * @param deleteDays
	 */
	static public void deleteOldAppointments(Context ctx, ReservationDb rdb,
			int deleteDays) {
		// Zero or negative day counts delete nothing.
		if (deleteDays <= 0) {
			return;
		}
		Resources rs = ctx.getResources();
		Calendar ca = Calendar.getInstance();
		String tableName = ctx.getResources().getString(
				R.string.db_tbl_appointment);

		// *******************************************************************
		// Delete old appointments
		final String selection_old = rs.getString(R.string.tc_appointment_state)
				+ " <> ?  AND "
				+ "( strftime('%Y-%m-%d', "
				+ rs.getString(R.string.tc_appointment_year)
				+ "||'-'||substr('0' || ("
				+ rs.getString(R.string.tc_appointment_month)
				+ "+1), -2) ||"
				+ "'-'||substr('0' || ("
				+ rs.getString(R.string.tc_appointment_day)
				+ "), -2),  '-0 day' ) <=  DATE('now', '-"
				+ deleteDays + " day')  )";

		// The SQL above rebuilds a YYYY-MM-DD string from the columns. It adds 1 to the 0-based
		// month and left-pads month and day with substr('0' || x, -2), so month 0 and day 9 become
		// "01" and "09". Non-cached rows dated on or before DATE('now', '-N day'), where SQLite's
		// 'now' is UTC, are deleted. If strftime cannot parse the string it yields NULL, and the
		// row stays.
		final String[] selectionArgs_old = { rs
				.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE) + "" };
		rdb.getWritableDatabase().delete(tableName, selection_old,
				selectionArgs_old);
		// Unlike the other methods here, this one closes rdb when done.
		rdb.close();

	}

	/**
	 * Checks if this appointment is colliding with existing appointments and
	 * marks all of them if any are found.
	 * 
	 * @param ctx
	 *            -- current context
	 * @param rdb
	 *            -- database
	 * @param time_y
	 *            -- appointment year
	 * @param time_mm
	 *            -- appointment month
	 * @param time_dd
	 *            -- appointment day
	 * @param time_hour
	 *            -- appointment hour
	 * @param time_min
	 *            -- appointment minutes
	 * @param appValues
	 *            -- appointment content values including time slot size
	 */
	static public void clearCollisions(Context ctx, ReservationDb rdb,
			int time_y, int time_mm, int time_dd, int time_hour, int time_min,
			ContentValues appValues) {

		// appValues must hold the slot length in minutes under the key named by the time-slot
		// config parameter; a missing or non-numeric value makes parseInt throw.
		int timeSlotSize = Integer.parseInt(appValues.getAsString(ctx
				.getResources().getString(R.string.app_cfg_param_time_slot_size)));

		// rangeFrom, one day before the target date at 00:01, supplies the lower bounds of the
		// query; the upper bounds come from targetTo, the end of the target slot.
		Calendar rangeFrom = Calendar.getInstance();
		rangeFrom.set(time_y, time_mm, time_dd, 0, 1); // 00:01,
		rangeFrom.add(Calendar.DAY_OF_MONTH, -1);
		Calendar rangeTo = Calendar.getInstance();
		rangeTo.set(time_y, time_mm, time_dd, 23, 59); // 23:59
		rangeTo.add(Calendar.DAY_OF_MONTH, 1); // add 1 day

		// checking collisions with these limits
		Calendar targetFrom = Calendar.getInstance();
		Calendar targetTo = Calendar.getInstance();

		// targetFrom -> target start
		targetFrom.set(time_y, time_mm, time_dd, time_hour, time_min);
		// targetTo -> target + time slot size
		targetTo.set(time_y, time_mm, time_dd, time_hour, time_min);
		// Calendar.set leaves the seconds and milliseconds from getInstance in place, so every
		// Calendar here carries about the current seconds. Trimming 100 ms from each end keeps an
		// appointment that ends exactly at the target start, or starts exactly at its end, from
		// counting as an overlap.
		targetTo.add(Calendar.MINUTE, timeSlotSize);

		// shrink the target range by 100 milliseconds on both ends
		targetFrom.add(Calendar.MILLISECOND, 100);
		targetTo.add(Calendar.MILLISECOND, -100);

		final String[] columns = {
				BaseColumns._ID,
				new StringBuilder(ctx.getResources().getString(
						R.string.tc_appointment_year)).toString(),
				ctx.getResources().getString(R.string.tc_appointment_month),
				ctx.getResources().getString(R.string.tc_appointment_day),
				ctx.getResources().getString(R.string.tc_appointment_hour),
				ctx.getResources().getString(R.string.tc_appointment_minute),
				ctx.getResources().getString(R.string.tc_appointment_duration) };

		final String selection = " "
				+ ctx.getResources().getString(R.string.tc_appointment_year)
				+ " >= ? AND "
				+ ctx.getResources().getString(R.string.tc_appointment_year)
				+ " <= ? AND "
				+ ctx.getResources().getString(R.string.tc_appointment_month)
				+ " >= ? AND "
				+ ctx.getResources().getString(R.string.tc_appointment_month)
				+ " <= ? AND "
				+ ctx.getResources().getString(R.string.tc_appointment_day)
				+ " >= ? AND "
				+ ctx.getResources().getString(R.string.tc_appointment_day)
				+ " <= ? ";

		// Year, month and day are each compared on their own against the bounds, not as one date.
		// In-cache rows are not excluded, so they can be marked again.
		final String[] selectionArgs = { rangeFrom.get(Calendar.YEAR) + "",
				targetTo.get(Calendar.YEAR) + "",
				rangeFrom.get(Calendar.MONTH) + "",
				targetTo.get(Calendar.MONTH) + "",
				rangeFrom.get(Calendar.DAY_OF_MONTH) + "",
				targetTo.get(Calendar.DAY_OF_MONTH) + "" };

		String tableName = ctx.getResources().getString(
				R.string.db_tbl_appointment);

		Cursor cc = rdb.getWritableDatabase().query(tableName, columns,
				selection, selectionArgs, null, null, null, null);

		if (cc.moveToFirst()) {
			Calendar appTime = Calendar.getInstance();
			Calendar appEndTime = Calendar.getInstance();

			do {

				// Each overlapping row is put into the in-cache state through updateAppointment,
				// with -1 for every date field so those stay as stored. Each such update also
				// notifies ReminderService and WebCalSyncState.
				long id = cc.getInt(cc.getColumnIndex(BaseColumns._ID));
				int ty = cc.getInt(cc.getColumnIndex(ctx.getResources()
						.getString(R.string.tc_appointment_year)));
				int tmm = cc.getInt(cc.getColumnIndex(ctx.getResources()
						.getString(R.string.tc_appointment_month)));
				int tdd = cc.getInt(cc.getColumnIndex(ctx.getResources()
						.getString(R.string.tc_appointment_day)));
				int thh = cc.getInt(cc.getColumnIndex(ctx.getResources()
						.getString(R.string.tc_appointment_hour)));
				int tmi = cc.getInt(cc.getColumnIndex(ctx.getResources()
						.getString(R.string.tc_appointment_minute)));
				int tdm = cc.getInt(cc.getColumnIndex(ctx.getResources()
						.getString(R.string.tc_appointment_duration)));

				// A collision is a start before targetTo and an end after targetFrom. Example: a
				// 30-minute slot at 10:00 collides with 10:15 lasting 60 minutes, but not with
				// 09:30 lasting 30, which ends right at 10:00.
				appTime.set(ty, tmm, tdd, thh, tmi);
				appEndTime.set(ty, tmm, tdd, thh, tmi);
				// appointment end
				appEndTime.add(Calendar.MINUTE, tdm);

				// we are interested only if appointment is in the range of
				// target appointment
				if (!((appTime.compareTo(targetTo) < 0) && (appEndTime
						.compareTo(targetFrom) > 0))) {
					/** No collision with this appointment */
					continue;

				} else {
					/**
					 * We have collision with this appointment Marking it as
					 * removed (in cache)
					 */
					updateAppointment(
							ctx,
							rdb,
							id,
							ctx.getResources().getInteger(
									R.integer.APPOINTMENT_STATE_IN_CACHE), -1,
							-1, -1, -1, -1);
					
				}
			} while (cc.moveToNext());
		}
		cc.close();
	}

	/** Sets the individual in sequence */
	public static void setIndividualInSeq(Context ctx, ReservationDb rdb,
			long appId, int individualSeqId) {

		final ContentValues cv = new ContentValues();
		String tableName = ctx.getResources()
				.getString(R.string.db_tbl_appointment);
		final String[] selectionArgs = { appId + "" };

		cv.put(ctx.getResources().getString(
				R.string.tc_appointment_individual_in_seq), individualSeqId);

		// Unlike updateAppointment, this update sends no ReminderService or sync-state
		// notification.
		rdb.getWritableDatabase().update(tableName, cv, "_id = ? ",
				selectionArgs);

	}

	/**
	 * Moves appointment to another date @param state @param time_y @param
	 * time_mm @param time_dd @param time_hour @param time_min @return
	 * <code>true</code> if success
	 */
	public static boolean updateAppointment(Context ctx, ReservationDb rdb,
			long appId, Integer state, int time_y, int time_mm, int time_dd,
			int time_hour, int time_min) {
		// State is always written. Year and day are written only when above 0, the 0-based month
		// from 0, hour only in 0..24 and minute only in 0..59, so -1 leaves a field unchanged.
		// Returns true whether or not a row matched.
		String tableName = ctx.getResources()
				.getString(R.string.db_tbl_appointment);
		final String[] selectionArgs = { appId + "" };

		final ContentValues cv = new ContentValues();
		cv.put(ctx.getResources().getString(R.string.tc_appointment_state),
				state);
		if (time_y > 0) {
			cv.put(ctx.getResources().getString(R.string.tc_appointment_year),
					time_y);

		}
		if (time_mm >= 0) {
			cv.put(ctx.getResources().getString(R.string.tc_appointment_month),
					time_mm);
		}
		if (time_dd > 0) {
			cv.put(ctx.getResources().getString(R.string.tc_appointment_day),
					time_dd);
		}

		if (time_hour >= 0 && time_hour < 25) {
			cv.put(ctx.getResources()
					.getString(R.string.tc_appointment_hour),
					time_hour);
		}

		if (time_min >= 0 && time_min < 60) {
			cv.put(ctx.getResources().getString(
					R.string.tc_appointment_minute), time_min);
		}
		
		// notify the reminder service before and after the update
		ReminderService.dispatchAction(ctx, "RM", "");

		rdb.getWritableDatabase().update(tableName, cv, "_id = ?",
				selectionArgs);

		ReminderService.dispatchAction(ctx, "ST", "");
		// After the update, the current time is recorded as the last data update in
		// WebCalSyncState, with 2 as the third argument.
		new WebCalSyncState().setLastDataUpdate(ctx,
				System.currentTimeMillis(), 2);
		return true;
	}

	/**
	 * Gets the working hours for 1 or many days
	 * 
	 * @param ctx
	 *            - current context
	 * @param rdb
	 *            - data base
	 * @param year_start
	 * @param month_start
	 * @param day_start
	 * @param days
	 */
	public static int[] getTimeRange(Context ctx, ReservationDb rdb,
			int year_start, int month_start, int day_start, int days) {
		int[] dayHours = new int[] { -1, -1 };
		long st_w = System.currentTimeMillis();

		Calendar cc = Calendar.getInstance();
		// month_start is 0-based like Calendar.MONTH, and out-of-range days roll over under the
		// Calendar's default lenient mode.
		cc.set(Calendar.YEAR, year_start);
		cc.set(Calendar.MONTH, month_start);
		cc.set(Calendar.DAY_OF_MONTH, day_start);
		cc.set(Calendar.HOUR_OF_DAY, 1); // just to have 1am

		// Each day is measured by getDayTimeRange and merged: the result holds the earliest start
		// hour and the latest end hour over all days with appointments, or {-1, -1} if none have
		// any. Example: days giving {9, 12}, {-1, -1} and {8, 17} merge to {8, 17}.
		for (int i = 0; i < days; i++) {
			int[] dayWorkHours = getDayTimeRange(ctx, rdb, cc.get(Calendar.YEAR),
					cc.get(Calendar.MONTH), cc.get(Calendar.DAY_OF_MONTH), days);
			// While no start is known, a day's values are copied even if they are -1; after that,
			// a day with start -1 changes nothing. The end test runs after the start may have been
			// set, so the first day with appointments sets both.
			if (dayHours[0] == -1 || dayWorkHours[0] != -1
					&& dayWorkHours[0] < dayHours[0]) {
				// calculating start time
				dayHours[0] = dayWorkHours[0];
			}
			if (dayHours[0] == -1 || dayWorkHours[0] != -1
					&& dayWorkHours[1] > dayHours[1]) {
				// calculating end time
				dayHours[1] = dayWorkHours[1];
			}

			cc.add(Calendar.DAY_OF_MONTH, 1); // incrementing date
		}

		return dayHours;
	}

	/**
	 * Scans every non-cached appointment on one date and returns {earliest start hour, latest end
	 * hour}, or {-1, -1} when there are none.
	 */
	private static int[] getDayTimeRange(Context ctx, ReservationDb rdb, int year_start,
			int month_start, int day_start, int days) {

		long st_w = System.currentTimeMillis();

		int[] dayHours = new int[] { -1, -1 };
		final String tableName = ctx.getResources().getString(
				R.string.db_tbl_appointment);

		final String[] columns = { ctx.getString(R.string.tc_appointment_hour),
				ctx.getString(R.string.tc_appointment_minute),
				ctx.getString(R.string.tc_appointment_duration) };

		final String selection = ctx.getString(R.string.tc_appointment_state)
				+ " <> ?" + " AND "
				+ ctx.getString(R.string.tc_appointment_year) + " = ? AND "
				+ ctx.getString(R.string.tc_appointment_month) + " = ? AND "
				+ ctx.getString(R.string.tc_appointment_day) + " = ?";

		final String[] selectionArgs = {
				ctx.getResources().getInteger(
						R.integer.APPOINTMENT_STATE_IN_CACHE)
						+ "", year_start + "", month_start + "",
				day_start + ""

		};

		Cursor cc = rdb.getWritableDatabase().query(tableName, columns,
				selection, selectionArgs, null, null, null, null);

		if (cc == null) {

			return dayHours;
		}

		if (cc.moveToFirst()) {
			do {
				int cltp_hour = cc.getInt(cc.getColumnIndex(ctx
						.getString(R.string.tc_appointment_hour)));

				int cltp_minutes_end = cc.getInt(cc.getColumnIndex(ctx
						.getString(R.string.tc_appointment_minute)));

				int cltp_minutes_duration = cc.getInt(cc.getColumnIndex(ctx
						.getString(R.string.tc_appointment_duration)));

				// The end hour is the start hour plus the whole hours in minute plus duration,
				// rounded up. Example: 9:45 lasting 30 minutes gives 75 minutes, so 9 + 1 = 10,
				// and the 15 left over make it 11.
				int appEndHour = (cltp_hour)
						+ (cltp_minutes_end + cltp_minutes_duration) / 60;
				if ((cltp_minutes_end + cltp_minutes_duration) % 60 > 0) {
					// round a partial hour up
					appEndHour++;
				}
				// -1 -- not initialized
				if (dayHours[0] == -1 || cltp_hour < dayHours[0]) {
					// The start keeps only the hour, so a 9:45 appointment counts from 9.
					dayHours[0] = cltp_hour;
				}

				if (dayHours[1] == -1 || appEndHour > dayHours[1]) {
					dayHours[1] = appEndHour;
				}

			} while (cc.moveToNext());
		}

		if (cc != null) {
			cc.close();
		}
		return dayHours;

	}
}
