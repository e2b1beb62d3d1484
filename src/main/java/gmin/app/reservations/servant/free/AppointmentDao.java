/*
 * Static helpers over the appointment table of ReservationDb: they query it, write it, back it up
 * and restore it, look up reminders and fill an on-screen footer for one appointment. Every column
 * name comes from a string resource, so each method resolves names through the passed Context.
 * Rows come back as ContentValues, or as RowValues lists that pair each _id with its values.
 * Months are stored zero-based, as Calendar.MONTH counts them, so the SQL adds 1 when it builds
 * date strings. The export tags 0 to 23 in exportAppointments must match the prefixes that
 * saveParsedAppointment parses. Most listings exclude rows in the APPOINTMENT_STATE_IN_CACHE
 * state, and the per-day bulk operations only touch APPOINTMENT_STATE_OK rows.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.ContactList;
import gmin.app.reservations.tiles.free.map.MapMainOSMAct;
import gmin.app.reservations.ts.free.rmd.ReminderService;
import gmin.app.reservations.ts.free.rmd.ReservationSmsSender;
import gmin.app.reservations.ts.free.shape.TimedEntry;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * AppointmentDao — data access for appointments.
 */
public class AppointmentDao {

	/**
	 * Builds a bit mask over the comma-separated user ids: bit 1 is set when any loaded user has a
	 * non-empty phone number, and bit 2 when any has a non-empty email. Example: for "3,8", where
	 * user 3 has only a phone and user 8 only an email, the result is 1 | 2 = 3. Null, empty or
	 * blank input returns 0 without touching the database.
	 */
	public static int getContactFlags(String contactIds, Context context, ReservationDb reservationDb) {
		int contactFlags = 0;
		if(contactIds == null)
			return 0;

		// Only the whole string is trimmed, not each piece, so an entry such as " 4" fails
		// Long.parseLong and is skipped by the catch below, just like non-numeric text.
		if(contactIds.trim().length() > 0) {
			for(String id : contactIds.trim().split(",")) {
				// The try covers each id on its own. A parse failure, or a null phone or email
				// value that makes isEmpty throw, skips only that id, and the bits already set are
				// kept.
				try {
					// Entries equal to -1 are skipped without a database lookup. The id is parsed
					// twice, once for this test and once for loadUser.
					if(Long.parseLong(id) != -1) {
						ContentValues appUser = UserRepository.loadUser(Long.parseLong(id), context, reservationDb);
						// Users that load as null or with no values add no bits, so an unknown id
						// behaves like a user with neither phone nor email.
						if(appUser != null && appUser.size() != 0) {
							if(!appUser.getAsString(context.getResources().getString(R.string.tc_user_tel_no)).isEmpty())
								contactFlags |= 1;

							if(!appUser.getAsString(context.getResources().getString(R.string.tc_user_email)).isEmpty())
								contactFlags |= 2;
						}
					}
				} catch(Exception e) {
				}

			}
		}

		return contactFlags;
	}

	/**
	 * Returns the id of the appointment with the given state and time whose persons list equals userId, or -1.
	 */
	static long findIdByDateTime(Activity context, ReservationDb reservationDb, int mStatus, int mYear, int mMonth, int day,
			int mHour, int mMinute, String userId) {
		// -1 is returned when no row matches, and also when the first matching row's persons
		// string differs from userId.
		long appointmentId = -1;
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id),
				context.getResources().getString(R.string.tc_appointment_state),
				context.getResources().getString(R.string.tc_appointment_year),
				context.getResources().getString(R.string.tc_appointment_month),
				context.getResources().getString(R.string.tc_appointment_day),
				context.getResources().getString(R.string.tc_appointment_hour),
				context.getResources().getString(R.string.tc_appointment_minute),
				context.getResources().getString(R.string.tc_rsv_persons_list)
		};

		// The six equality terms pair positionally with the six entries of args below, so their
		// order has to stay in step with that array.
		String selection = context.getResources().getString(R.string.tc_appointment_state)
				+ " = ? AND " + context.getResources().getString(R.string.tc_appointment_year) + " = ? AND "
				+ context.getResources().getString(R.string.tc_appointment_month) + " = ? AND "
				+ context.getResources().getString(R.string.tc_appointment_day) + " = ? AND "
				+ context.getResources().getString(R.string.tc_appointment_hour) + " = ? AND "
				+ context.getResources().getString(R.string.tc_appointment_minute) + " = ? ";
		
		// Each int is turned into text for binding. mMonth must use the same zero-based numbering
		// that the stored month column uses.
		String[] args = new String[] { "" + mStatus, "" + mYear, "" + mMonth, "" + day, "" + mHour, "" + mMinute };

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable, 
				columns,
				selection,
				args,
				null,
				null,
				null,
				null);

		// Only the first matching row is examined. If another appointment with the same state and
		// minute follows it, that row is never compared. The persons string must match exactly, so
		// "3,5" and "5,3" count as different.
		if(cursor != null && cursor.moveToFirst()) {
			String personsIds = cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list)));
			if(userId.equals(personsIds))
				appointmentId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));
		} 

		if(cursor != null)
			cursor.close();

		return appointmentId;
	}
	
	/**
	 * Looks up the local _id of the appointment that carries the given rdb id and returns -1 when
	 * none does. If several rows share the rdb id, the first one the cursor yields wins.
	 */
	public static long findIdByRdbId(Activity context, ReservationDb reservationDb, long rdbId) {
		long appointmentId = -1;

		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id), context.getResources().getString(R.string.tc_rdb_id),
		};
		// The rdb id is bound as a string argument and is not written into the SQL text.
		String selection = context.getResources().getString(R.string.tc_rdb_id) + " = ?";
		String[] args = new String[] { "" + rdbId };

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				null,
				null);

		// An empty result leaves appointmentId at -1; the cursor is closed in either case.
		if(cursor != null && cursor.moveToFirst()) 
			appointmentId = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id)));

		if(cursor != null)
			cursor.close();

		return appointmentId;
	}
	
	/**
	 * Inserts the values as given and returns the new row id. Any exception from insertOrThrow,
	 * for example a constraint failure, is caught and turned into -1, so a caller can only detect
	 * failure through the return value.
	 */
	public static long insertAppointment(ContentValues values, Activity context, ReservationDb reservationDb) {

		String mTableName = context.getResources().getString(R.string.db_tbl_appointment);
		try {
			return reservationDb.getWritableDatabase().insertOrThrow(mTableName, null, values);
		} catch (Exception e) {
		}

		return -1; 
	}
	
	/**
	 * Loads one appointment by _id into a ContentValues with a fixed set of keys, each read with
	 * the getter that matches how other code here reads that key. When no row has the id, the map
	 * comes back empty rather than null. The _id and rdb id columns are not among the keys.
	 */
	public static ContentValues getAppointmentValues(long row_id, Context context, ReservationDb reservationDb) {
		ContentValues appointmentValues = new ContentValues();
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);

		String[] columns = new String[] {
				"*"
		};
		
		// The query selects all columns, but only the keys copied below end up in the returned
		// map.
		String selection = (context.getResources().getString(R.string.tc_id) + " = ?");
		String[] args = new String[] { "" + row_id };

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				null,
				null);

		// moveToFirst is false for a missing id, so every put is skipped and the empty map from
		// above is returned.
		if(cursor != null && cursor.moveToFirst()) {
			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_repeat_mode), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_repeat_mode))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_id), 
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_seq_id))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_individual_in_seq), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_individual_in_seq))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_to_date), 
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_seq_to_date))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_user_id), 
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_user_id))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_state), 
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_state))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_title), 
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_title))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_note),
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_note))));

			appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_servant_id))));

			appointmentValues.put(context.getResources().getString(R.string.tc_reminder_minutes),
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));

			appointmentValues.put(context.getResources().getString(R.string.tc_reminder_mode),
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));

			appointmentValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
					cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

			appointmentValues.put(context.getResources().getString(R.string.tc_rsv_progress_note),
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));

			appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
					cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

			appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lat),
					cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));

			appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lng),
					cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));

			// The rtc start timestamp and duration are copied here and in getAppointmentsInRange,
			// but not by getAppointmentsOfDay.
			appointmentValues.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))));
			appointmentValues.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms),
					cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));
		}
		
		if(cursor != null) {
			cursor.close();
		}


		// This map is what exportAppointments encodes field by field, so a key that is not copied
		// here is absent from backups.
		return appointmentValues;
	}
	
	/**
	 * Returns every appointment of the given day, in any state, ordered by time. mMonth is
	 * compared with Calendar.MONTH, so it is zero-based. When the day is today, rows that start
	 * before the current minute are left out.
	 */
	public static ArrayList<RowValues> getAppointmentsOfDay(int mYear, int mMonth, int mDay, Context context, ReservationDb reservationDb) {
		boolean sameDate = false;
		int initialHour = -1;
		int initialMinute = -1;
		
		Calendar refrenceTime = Calendar.getInstance();
		initialHour = refrenceTime.get(Calendar.HOUR_OF_DAY);
		initialMinute = refrenceTime.get(Calendar.MINUTE);
		
		// The date test runs before the calendar fields are overwritten, so it compares against
		// the real current date and time.
		if(refrenceTime.get(Calendar.YEAR) == mYear &&
				refrenceTime.get(Calendar.MONTH) == mMonth &&
				refrenceTime.get(Calendar.DAY_OF_MONTH) == mDay)
			sameDate = true;
		
		refrenceTime.set(Calendar.SECOND, 1); 
		refrenceTime.set(Calendar.MINUTE, 0); 
		refrenceTime.set(Calendar.HOUR_OF_DAY, 0); 
		refrenceTime.set(Calendar.YEAR, mYear);
		refrenceTime.set(Calendar.MONTH, mMonth);
		refrenceTime.set(Calendar.DAY_OF_MONTH, mDay);

        // The result list is filled in cursor order, so it inherits the ORDER BY below.
        ArrayList<RowValues> times = new ArrayList<RowValues>();
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String[] columns = new String[] {
				"*"
		};
		
		// Unlike most listings in this class, no state filter is applied, so rows in the IN_CACHE
		// state are returned as well.
		String selection = context.getResources().getString(R.string.tc_appointment_year) + " = ? AND "
				+ context.getResources().getString(R.string.tc_appointment_month) + " = ? AND "
				+ context.getResources().getString(R.string.tc_appointment_day) + " = ?";
		
		String[] args = new String[] { "" + mYear, "" + mMonth, "" + mDay };
		
		// All keys sort ascending, so within one hour the earlier minutes come first.
		String orderBy = context.getResources().getString(R.string.tc_appointment_year) + "," 
				+ context.getResources().getString(R.string.tc_appointment_month) + "," 
				+ context.getResources().getString(R.string.tc_appointment_day) + ","
				+ context.getResources().getString(R.string.tc_appointment_hour) + ","
				+ context.getResources().getString(R.string.tc_appointment_minute);

		// The day is fixed by the selection, so ordering by year, month and day leaves hour and
		// minute as the keys that take effect.
		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args, 
				null,
				null,
				orderBy,
				null);
 
		// A null cursor or an empty day yields an empty list, never null.
		if(cursor != null && cursor.moveToFirst()) {
			
			int row_cnt = 0;
			do {
				// Minutes since midnight give one comparable number. With the clock at 14:30 the
				// threshold is 870, so a row at 14:15 (855) is skipped and one at 14:30 (870) is
				// kept. A continue inside a do-while still evaluates moveToNext, so skipping does
				// not stall the loop.
				int hourAt = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour)));
				int minuteAt = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute)));
				
				// On today's date, appointments already past are skipped.
				if(sameDate)
					if(hourAt * 60 + minuteAt < initialHour * 60 + initialMinute)
						continue;
				
				// The id is read first so it can be stored next to the copied values in RowValues.
				Long row_id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				ContentValues appointmentValues = new ContentValues();
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_repeat_mode), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_repeat_mode))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_id), 
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_seq_id))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_individual_in_seq), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_individual_in_seq))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_to_date), 
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_seq_to_date))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_user_id), 
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_user_id))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_state), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_state))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_title), 
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_title))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_note),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_note))));
				
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_servant_id))));

				appointmentValues.put(context.getResources().getString(R.string.tc_reminder_minutes),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));

				appointmentValues.put(context.getResources().getString(R.string.tc_reminder_mode),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));

				appointmentValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_progress_note),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lat),
						cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lng),
						cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));
				
				// Each result keeps its _id next to the copied values, so callers can pass it back
				// to updateAppointment or deleteAppointment.
				RowValues rowValues = new RowValues(row_id, appointmentValues);
				
				// Skipped rows do not advance row_cnt, so it always equals the list size and
				// add(index, value) simply appends.
				times.add(row_cnt, rowValues);
				row_cnt++;
			} while (cursor.moveToNext());
        } 
		
		if(cursor != null)
			cursor.close();

		return times;
	}

	/**
	 * Lists non-IN_CACHE appointments from yesterday onward in SQL and then drops yesterday's rows
	 * in Java, so the result starts at today. Only the date, time, duration and servant id are
	 * copied, ordered by date, time and then duration.
	 */
	public static ArrayList<RowValues> getCachedAppointments(Context context, ReservationDb reservationDb) {
		int row_cnt = 0;
		ArrayList<RowValues> times = new ArrayList<RowValues>();

		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id),
				context.getResources().getString(R.string.tc_appointment_year),
				context.getResources().getString(R.string.tc_appointment_month),
				context.getResources().getString(R.string.tc_appointment_day),
				context.getResources().getString(R.string.tc_appointment_hour),
				context.getResources().getString(R.string.tc_appointment_minute),
				context.getResources().getString(R.string.tc_appointment_state),
				context.getResources().getString(R.string.tc_appointment_duration),
				context.getResources().getString(R.string.tc_appointment_servant_id)
		};

		// The SQL rebuilds a YYYY-MM-DD string from the split columns. The month gets +1 because
		// it is stored zero-based, and substr('0' || x, -2) keeps the last two characters, which
		// pads a single digit. Example: month 0 and day 5 give "-01-05", and month 11 gives "-12".
		// The '-0 day' modifier leaves the date unchanged.
		String selection = context.getResources().getString(R.string.tc_appointment_state)
				+ " <> ?  AND ( "
				+ "strftime('%Y-%m-%d', " + context.getResources().getString(R.string.tc_appointment_year) + "||'-'||substr('0' || ("
				+ context.getResources().getString(R.string.tc_appointment_month) + "+1), -2)"
				+ " ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_day) + "), -2), "
				+ " '-0 day' )"
				+ " >= "
				+ " DATE('now', '-1 day')"
				+ " )";

		// The single ? binds the IN_CACHE state, which the <> test excludes.
		String[] args = new String[] {
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
		};

		// Duration is the last sort key, so two appointments that start at the same minute list
		// the shorter one first.
		String orderBy = context.getResources().getString(R.string.tc_appointment_year) + ","
				+ context.getResources().getString(R.string.tc_appointment_month) + ","
				+ context.getResources().getString(R.string.tc_appointment_day) + ","
				+ context.getResources().getString(R.string.tc_appointment_hour) + ","
				+ context.getResources().getString(R.string.tc_appointment_minute) + ","
				+ context.getResources().getString(R.string.tc_appointment_duration);

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				orderBy,
				null);

		// The Java-side date filter is only built when at least one row came back.
		if(cursor != null && cursor.moveToFirst()) {
			Calendar refDate = Calendar.getInstance();
			refDate.set(Calendar.SECOND, 0);
			refDate.set(Calendar.MINUTE, 1);
			refDate.set(Calendar.HOUR_OF_DAY, 0);
			
			// refDate is today at 00:01:00 with the current milliseconds. Each row below
			// overwrites only year, month and day, so both sides share the same time of day and
			// the comparison is effectively by date. Yesterday's rows, which the SQL lets through,
			// fall below this bound.
			long yesterdayMins = refDate.getTimeInMillis(); // Remove yesterday's events.
			do {
				Long row_id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				// Setting MONTH directly from the stored value relies on the same zero-based
				// numbering that Calendar uses.
				refDate.set(Calendar.YEAR, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));
				refDate.set(Calendar.MONTH, cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));
				refDate.set(Calendar.DAY_OF_MONTH, cursor.getInt( cursor.getColumnIndex(  context.getResources().getString(R.string.tc_appointment_day))));
				// Example: a row dated today gives exactly yesterdayMins and passes the >= test,
				// while a row dated yesterday is 24 hours lower and is dropped.
				if(refDate.getTimeInMillis() >= yesterdayMins) {
					ContentValues appointmentValues = new ContentValues();

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
							cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_servant_id))));

					RowValues rowValues = new RowValues(row_id, appointmentValues);

					// row_cnt only grows for rows that are kept, so the index always equals the
					// list size.
					times.add(row_cnt, rowValues);
					row_cnt++;
				}
			} while (cursor.moveToNext());
		}

		if(cursor != null)
			cursor.close();

		return times;
	}

    /**
     * Returns the day's appointments in every state except IN_CACHE, ordered by hour, minute and
     * then duration. Only the columns named in the projection are copied, so reading any other key
     * from a result gives null.
     */
    public static ArrayList<RowValues> getActiveAppointmentsOfDay(Context context, ReservationDb reservationDb, int year, int month, int day) {
        ArrayList<RowValues> times = new ArrayList<RowValues>();

        String mTable = context.getResources().getString(R.string.db_tbl_appointment);
        String[] columns = new String[] {
                context.getResources().getString(R.string.tc_id),
                context.getResources().getString(R.string.tc_appointment_title),
                context.getResources().getString(R.string.tc_appointment_year),
				context.getResources().getString(R.string.tc_appointment_month),
				context.getResources().getString(R.string.tc_appointment_day),
				context.getResources().getString(R.string.tc_appointment_hour),
                context.getResources().getString(R.string.tc_appointment_minute),
                context.getResources().getString(R.string.tc_appointment_state),
                context.getResources().getString(R.string.tc_appointment_duration),
                context.getResources().getString(R.string.tc_appointment_servant_id),
                context.getResources().getString(R.string.tc_reminder_mode),
				context.getResources().getString(R.string.tc_sms_reminder_mode),
				context.getResources().getString(R.string.tc_rsv_persons_list)
        };

        // The four ? markers bind in order to the excluded state and to the year, month and day in
        // args.
        String selection = context.getResources().getString(R.string.tc_appointment_state)
                + " <> ?  AND ( "
                + context.getResources().getString(R.string.tc_appointment_year) + " = ? AND "
                + context.getResources().getString(R.string.tc_appointment_month) + " = ? AND "
                + context.getResources().getString(R.string.tc_appointment_day) + " = ? " + ")";

        String[] args = new String[] {
                "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE),
                "" + year,
                "" + month,
                "" + day
        };

        // Year, month and day are fixed by the selection, so the sort starts at the hour.
        String orderBy = context.getResources().getString(R.string.tc_appointment_hour) + ","
                + context.getResources().getString(R.string.tc_appointment_minute) + ","
                + context.getResources().getString(R.string.tc_appointment_duration);

        Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
                columns,
                selection,
                args,
                null,
                null,
                orderBy,
                null);

        // No rows gives an empty list; every matching row is copied without further filtering.
        if(cursor != null && cursor.moveToFirst()) {
            int row_cnt = 0;
            do {
                Long row_id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));

                ContentValues appointmentValues = new ContentValues();

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));

                appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));

                appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));

                appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

                appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
                        cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_servant_id))));

                appointmentValues.put(context.getResources().getString(R.string.tc_reminder_mode),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));

				appointmentValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

                appointmentValues.put(context.getResources().getString(R.string.tc_appointment_title),
                        cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_title))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

                // The _id read at the top of the loop is paired with this row's values.
                RowValues rowValues = new RowValues(row_id, appointmentValues);

                times.add(row_cnt, rowValues);
                row_cnt++;
            } while (cursor.moveToNext());
        }

        if(cursor != null)
            cursor.close();

        return times;
    }

	/*
	 * This method scans dispatched appointments, which contain either local or global reminders. To save resources, it only returns
	 * the first 50 active records. Expired reminder times are not considered. Also, records are filtered out against active 
	 * status. */
	public static ArrayList<RowValues> getUpcomingReminders(Context context, ReservationDb reservationDb, long referenceTS) {
		SystemClock.elapsedRealtime();

		ArrayList<RowValues> times = new ArrayList<RowValues>();
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);

		// active counts the accepted rows. It sets the insertion index and also ends the scan at
		// 50.
		int active = 0;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(referenceTS);

		calendar.set(Calendar.SECOND, 0);
		// The lower bound is the reference time with seconds zeroed, minus 3 minutes 30 seconds
		// (210000 ms). A reminder that fell due up to three and a half minutes before the
		// reference minute still counts as upcoming.
		long refMins = calendar.getTimeInMillis() - (1000 * 60 * 3 + 1000 * 30); // lowBound
		
		// The projection includes both reminder modes and the location, because callers read them
		// from the returned values.
		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id),
				context.getResources().getString(R.string.tc_appointment_year),
				context.getResources().getString(R.string.tc_appointment_month),
				context.getResources().getString(R.string.tc_appointment_day),
				context.getResources().getString(R.string.tc_appointment_hour),
				context.getResources().getString(R.string.tc_appointment_minute),
				context.getResources().getString(R.string.tc_appointment_duration),
				context.getResources().getString(R.string.tc_appointment_state),
				context.getResources().getString(R.string.tc_appointment_servant_id),
				context.getResources().getString(R.string.tc_reminder_minutes),
				context.getResources().getString(R.string.tc_reminder_mode),
				context.getResources().getString(R.string.tc_sms_reminder_mode),
				context.getResources().getString(R.string.tc_rsv_persons_list),
				context.getResources().getString(R.string.tc_rsv_loc_lat),
				context.getResources().getString(R.string.tc_rsv_loc_lng)
		};
		
		// Together with args, the selection keeps rows whose state is not IN_CACHE and where at
		// least one of the two reminder modes differs from -1. The date-time string adds hour,
		// minute and ":00" to the date pattern and is compared with the start of the current day,
		// so earlier days are cut in SQL before the per-row check below.
		String selection = context.getResources().getString(R.string.tc_appointment_state)
				+ " <> ?  AND ( " 
				+ context.getResources().getString(R.string.tc_reminder_mode) + " <> ? OR " 
				+ context.getResources().getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( "
				+ "strftime('%Y-%m-%d %H:%M:%S', "
				+ context.getResources().getString(R.string.tc_appointment_year) + "||'-'||substr('0' || ("
				+ context.getResources().getString(R.string.tc_appointment_month) + "+1), -2)"
				+ " ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_day) + "), -2) "
				+ " ||' '||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_hour) + "), -2) "
				+ " ||':'||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_minute) + "), -2) "
				+ " ||':'||'00', '-0 day' )"
				+ " >= "
				+ "DATETIME('now', 'start of day')"
				+ " )";
		
		
		// The two "-1" entries are the values both reminder-mode columns are compared against; the
		// loop below treats -1 the same way.
		String[] args = new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "-1", "-1" };
		
		// Rows are scanned earliest first, so the 50-row cap keeps the nearest appointments.
		String orderBy = context.getResources().getString(R.string.tc_appointment_year) + "," 
				+ context.getResources().getString(R.string.tc_appointment_month) + "," 
				+ context.getResources().getString(R.string.tc_appointment_day) + ","
				+ context.getResources().getString(R.string.tc_appointment_hour)	+ ","
				+ context.getResources().getString(R.string.tc_appointment_minute) ;

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				orderBy,
				null);

		if(cursor != null && cursor.moveToFirst()) {
			// The loop condition advances the cursor before it checks the count, so the scan ends
			// as soon as the 50th row has been added.
			do {
				Long objectId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));

				// This repeats the SQL mode test in Java, so a row is only handled when at least
				// one channel has a mode other than -1.
				if(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) != -1
						|| cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) != -1) {
					// The five-field set keeps the milliseconds of referenceTS. Seconds are zeroed
					// next, so appTSms falls on the stored minute.
					calendar.set( 
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))),
							cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute)))
							);

					calendar.set(Calendar.SECOND, 0);

					long appTSms = calendar.getTimeInMillis();
					// ReminderTimeCalc derives each channel's reminder time from that channel's
					// mode and the appointment time. Both times are computed even when one mode is
					// -1, but the test below only looks at a channel whose mode is above -1.
					long rmdTSmsL = ReminderTimeCalc.getReminderTime(cursor.getInt(cursor.getColumnIndex(
							context.getResources().getString(R.string.tc_reminder_mode))), appTSms);

					long rmdTSmsS = ReminderTimeCalc.getReminderTime(cursor.getInt(cursor.getColumnIndex(
							context.getResources().getString(R.string.tc_sms_reminder_mode))), appTSms);

					// Example: with referenceTS at 10:00:40, zeroing the seconds gives 10:00:00
					// and subtracting 3:30 gives a bound of 09:56:30. A local reminder at 09:57
					// passes; one at 09:56 fails unless the SMS channel's reminder passes.
					if((cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))) > -1 
							&& (rmdTSmsL > refMins))
							|| (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))) > -1
							&& (rmdTSmsS > refMins))
							) {
						active++;
						
						ContentValues appointmentValues = new ContentValues();

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_state),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_state))));

						appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
								cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_servant_id))));

						appointmentValues.put(context.getResources().getString(R.string.tc_reminder_minutes),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));

						appointmentValues.put(context.getResources().getString(R.string.tc_reminder_mode),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));

						appointmentValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
								cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

						appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
								cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

						appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lat),
								cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));

						appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lng),
								cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));

						RowValues rowValues = new RowValues(objectId, appointmentValues);

						// active was incremented first, so active - 1 is the next free index and
						// the call appends.
						times.add(active - 1, rowValues);
					}
				}
			} while (cursor.moveToNext() && active < 50);
        } 
		
		if(cursor != null)
			cursor.close();
		
		return times;
	}
	
	/**
	 * Lists every non-IN_CACHE appointment whose date lies between the local dates of the two
	 * millisecond timestamps, with both ends inclusive and all columns copied. Only dates are
	 * compared, so the time of day in startingTime and endingTime has no effect. -1 on either side
	 * opens that end.
	 */
	public static ArrayList<RowValues> getAppointmentsInRange(Context context, ReservationDb reservationDb, long startingTime, long endingTime) {
		ArrayList<RowValues> times = new ArrayList<RowValues>();
		long fromTS = startingTime;
		long toTS = endingTime;
		// A lower bound of 0 gives the local date at the epoch start, so it admits every stored
		// date. SQLite divides integers without a fraction, so for example 1999 ms becomes 1
		// second.
		if(fromTS == -1)
			fromTS = 0;
		// -1 is replaced by the fixed constant below, so the SQL always receives a numeric upper
		// bound.
		if(toTS == -1)
			toTS = 67092816972922L;

		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String[] columns = new String[] {
				"*"
		};

		// Timestamps are given in milliseconds; SQLite divides them down to seconds.
		String selection = context.getResources().getString(R.string.tc_appointment_state)
				+ " <> ?  AND "	+ "strftime('%Y-%m-%d', "
				+ context.getResources().getString(R.string.tc_appointment_year) +	"||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_month) + "+1), -2)"
				+ " ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_day) + "), -2), "
				+ " '-0 day'"
				+" )"
				+ "  >= DATE( " + fromTS + "/1000,'unixepoch','localtime') "
				+ " AND strftime('%Y-%m-%d', "
				+ context.getResources().getString(R.string.tc_appointment_year) + "||'-'||substr('0' || ("
				+ context.getResources().getString(R.string.tc_appointment_month) + "+1), -2)"
				+ " ||'-'||substr('0' || (" + context.getResources().getString(R.string.tc_appointment_day) + "), -2), "
				+ " '-0 day'"
				+" )"
				+ "  <= DATE( " + toTS + "/1000,'unixepoch','localtime') ";

		// Both timestamps are written into the SQL text as numbers; only the state is bound
		// through this array. 'localtime' converts the epoch seconds to the device's local date
		// before it is compared with the stored date parts.
		String[] args = new String[] {
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)
		};

		// Results come back ordered by date and time, and the loop appends them in that order.
		String orderBy = context.getResources().getString(R.string.tc_appointment_year) + ","
				+ context.getResources().getString(R.string.tc_appointment_month) + ","
				+ context.getResources().getString(R.string.tc_appointment_day) + ","
				+ context.getResources().getString(R.string.tc_appointment_hour) + ","
				+ context.getResources().getString(R.string.tc_appointment_minute);

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args, 
				null,
				null,
				orderBy,
				null);

		// Every row the SQL returns is copied; there is no extra filter in Java.
		if(cursor != null && cursor.moveToFirst()) {
			int row_cnt = 0;
			do {
				Long row_id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));

				ContentValues appointmentValues = new ContentValues();

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_repeat_mode), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_repeat_mode))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_id), 
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_seq_id))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_individual_in_seq), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_individual_in_seq))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_to_date), 
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_seq_to_date))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_user_id), 
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_user_id))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_state), 
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_state))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_title), 
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_title))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_note),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_note))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_servant_id))));

				appointmentValues.put(context.getResources().getString(R.string.tc_reminder_minutes),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_minutes))));

				appointmentValues.put(context.getResources().getString(R.string.tc_reminder_mode),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_reminder_mode))));

				appointmentValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_sms_reminder_mode))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_progress_note),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_progress_note))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lat),
						cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lat))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lng),
						cursor.getDouble(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_loc_lng))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts),
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_start_ts))));

				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms),
						cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms))));


				RowValues rowValues = new RowValues(row_id, appointmentValues);

				times.add(row_cnt, rowValues);
				row_cnt++;
			} while (cursor.moveToNext());
		}

		if(cursor != null)
			cursor.close();

		return times;
	}

	/**
	 * Splits a comma-separated id string into Longs and drops -1 entries as well as pieces that
	 * fail to parse. The whole string is trimmed but each piece is not, so "3, 4,-1,x" yields only
	 * [3]. Null, empty or blank input gives an empty list, and duplicates are kept.
	 */
	public static ArrayList<Long> parseIdList(String idList) {
		ArrayList<Long> idsList = new ArrayList<Long>();
		idsList.clear();

		if(idList == null)
			return idsList;

		// A blank string would split into one empty piece; this test returns the empty list before
		// that happens.
		if(idList.trim().length() > 0) {
			for(String id : idList.trim().split(",")) {
				try {
					if(Long.parseLong(id) != -1)
						idsList.add(Long.parseLong(id));
				} catch (Exception e) {

				}
			}
		}

		return idsList;
	}

	/**
	 * Fills the footer panel of the given activity for one appointment and makes it visible. It
	 * shows people as "surname name / phone" lines, the weekday, date and time, the duration, both
	 * notes, and a button tinted by the servant. The fields are blanked first, so nothing from a
	 * previously shown appointment remains. isPast only changes the date text colour.
	 */
	public static void showAppointmentFooter(final long appointmentId, final Activity context, ReservationDb reservationDb, boolean isPast) {
		((TextView)context.findViewById(R.id.fotter_hour_tv)).setText("");
		((TextView)context.findViewById(R.id.fotter_dur_tv)).setText("");
		((TextView)context.findViewById(R.id.fotter_cu_name)).setText("");
		((TextView)context.findViewById(R.id.fotter_srvcs_tv)).setText("");
		((TextView)context.findViewById(R.id.fotter_text)).setText("");
		((TextView)context.findViewById(R.id.fotter_text2)).setText("");


		String cuNames = "";

		// The row is loaded once, and every later field comes from this map.
		ContentValues appointmentValues = AppointmentDao.getAppointmentValues(appointmentId, context, reservationDb);
		if(appointmentValues == null)
			return;

		ContentValues appUser =  new ContentValues();
		// Person ids that are -1 or unparseable are dropped here, so they never reach loadUser.
		ArrayList<Long> appointmentPersons = parseIdList( 
				appointmentValues.getAsString(context.getResources().getString(R.string.tc_rsv_persons_list)));

		// Users that load as null are skipped. The name view is rewritten after each user, so it
		// ends with every line joined by newlines in list order.
		for(Long cuId : appointmentPersons) {
			appUser = UserRepository.loadUser(cuId, context, reservationDb);
			if(appUser == null)
				continue;

			if(cuNames.length() > 0)
				cuNames += "\n";

			cuNames += appUser.getAsString(context.getResources().getString(R.string.tc_user_surname)) + " " 
					+ appUser.getAsString(context.getResources().getString(R.string.tc_user_name)) + " / "
					+ appUser.getAsString(context.getResources().getString(R.string.tc_user_tel_no));

			((TextView)context.findViewById(R.id.fotter_cu_name)).setText(cuNames);
		}

		// The duration is formatted before the views are touched; it is written to its view
		// further down.
		String timesStr = DateTimeFormats.formatDuration(context,
				appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_duration)));

		((TextView)context.findViewById(R.id.fotter_text)).setText(
				appointmentValues.getAsString(context.getResources().getString(R.string.tc_appointment_note)));

		((TextView)context.findViewById(R.id.fotter_text2)).setText(
				appointmentValues.getAsString(context.getResources().getString(R.string.tc_rsv_progress_note)));

		// The servant row is loaded by the appointment's servant id, and its constant id then
		// picks the icon resource used as the button background.
		ContentValues appointmentServant = ServantDb.loadServant(appointmentValues.getAsLong(
				context.getResources().getString(R.string.tc_appointment_servant_id)), context, reservationDb);

		final int color = ServantDb.getServantIconRes(context, appointmentServant.getAsInteger(
				context.getResources().getString(R.string.tc_servant_const_id)));

		/*
		 * Tapping the footer button hides the footer.
		 */
		final LinearLayout crl = (LinearLayout)context.findViewById(R.id.fotter_btn);
		crl.setBackgroundResource(color);
		// Each call installs a new listener, replacing the one set by an earlier call. Tapping
		// runs hideAppointmentFooter on the captured activity.
		crl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAppointmentFooter(context);
			}
		});

		// SECOND is cleared before the five-field set, so the formatted weekday and date come from
		// the stored date with seconds at zero.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		
		calendar.set(appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_year)), 
				appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_month)), 
				appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_day)), 
				appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_hour)), 
				appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_minute)));

		((TextView)context.findViewById(R.id.fotter_hour_tv)).setText(
				DateTimeFormats.formatDayOfWeek(context, calendar) + "\n" +
						DateTimeFormats.formatShortDate(context, calendar) + "\n" +
						DateTimeFormats.formatTimeOfDay(context,
								appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_hour)),
								appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_minute))));

		// Past appointments get a distinct opaque colour; all others get opaque white.
		if(isPast) {
			((TextView)context.findViewById(R.id.fotter_hour_tv)).setTextColor(0xfff0ff00);
		} else {
			((TextView)context.findViewById(R.id.fotter_hour_tv)).setTextColor(0xffffffff);
		}

		((TextView)context.findViewById(R.id.fotter_dur_tv)).setText(timesStr);
		((TextView)context.findViewById(R.id.fotter_srvcs_tv)).setVisibility(View.GONE);
		// Only the map activity gets a click handler on this view, and it opens that activity's
		// appointment menu. On other activities the view keeps whatever listener it already had.
		if(context instanceof MapMainOSMAct)
			context.findViewById(R.id.listview_footerC).setOnClickListener(view -> {
				onFooterMapClick(context, appointmentId, view);
			});

		((ViewGroup.LayoutParams)((LinearLayout)context.findViewById(R.id.listview_footerA)).getLayoutParams()).height =
				context.getResources().getDimensionPixelSize(R.dimen.calInfoFotter_height);

		((LinearLayout)context.findViewById(R.id.listview_footerA)).setLayoutParams(
				((LinearLayout)context.findViewById(R.id.listview_footerA)).getLayoutParams());

		((LinearLayout)context.findViewById(R.id.listview_footerA)).invalidate();
		// The height from the dimension resource was set and the layout params re-applied just
		// above, so the footer lays out at that height when it is shown here.
		context.findViewById(R.id.listview_footerA).setVisibility(View.VISIBLE);
	}

	/**
	 * Blanks the same six text views that showAppointmentFooter fills and hides the footer
	 * container. On CsAppMl23Activity it also shows the add button again.
	 */
	public static void hideAppointmentFooter(Activity context) {
		((TextView)context.findViewById(R.id.fotter_hour_tv)).setText("");
		((TextView)context.findViewById(R.id.fotter_dur_tv)).setText("");
		((TextView)context.findViewById(R.id.fotter_cu_name)).setText("");
		((TextView)context.findViewById(R.id.fotter_srvcs_tv)).setText("");
		((TextView)context.findViewById(R.id.fotter_text)).setText("");
		((TextView)context.findViewById(R.id.fotter_text2)).setText("");

		context.findViewById(R.id.listview_footerA).setVisibility(View.GONE);
		// Other activities leave the add button's visibility unchanged.
		if( context instanceof CsAppMl23Activity )
			context.findViewById(R.id.main_add_round_btn).setVisibility(View.VISIBLE);
	}

	/**
	 * The unchecked cast requires a MapMainOSMAct; showAppointmentFooter only attaches this
	 * handler on that activity. The view argument is not used, because the menu is anchored on the
	 * footer view looked up again.
	 */
	private static void onFooterMapClick(final Activity context, long appointmentId, View view) {
		((MapMainOSMAct)context).showAppointmentMenu(appointmentId, context.findViewById(R.id.listview_footerC));
	}

	/**
	 * Rebuilds one appointment from backup fields of the form lt, tag number, gt, base64 payload,
	 * and stores it. Tags 0 to 23 map to columns in the same order that exportAppointments writes
	 * them. Unknown tags are ignored, and any decode or number-parse failure drops the whole
	 * record. Without isUpgrade the row is inserted with rdbId as its _id; with it, foreign ids
	 * are remapped and a matching existing row is updated instead.
	 */
	public static void saveParsedAppointment(Activity context, ReservationDb reservationDb, long rdbId, String[] fields, boolean isUpgrade) {
		String parebthesisOpenDelum = context.getResources().getString(R.string.lt);
		String parebthesisCloseDelum = context.getResources().getString(R.string.gt);

		ContentValues appointmentValues = new ContentValues();

		try {
			// The incoming rdbId becomes the _id for a plain insert; the upgrade path removes it
			// again further down.
			appointmentValues.put(context.getResources().getString(R.string.tc_id), rdbId);
			for(String field : fields) {
				// Tags are matched as whole lt-number-gt prefixes, so tag "1" cannot match "10" to
				// "19" as long as the gt string is not a digit. The payload is everything after
				// the first '>' character in the field.
				if(field.startsWith(parebthesisOpenDelum + "0" + parebthesisCloseDelum)) { // tc_appointment_repeat_mode
					// new Integer parses the decoded text, so a non-numeric payload throws and the
					// catch below discards the record.
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_repeat_mode),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
				
				if(field.startsWith(parebthesisOpenDelum + "1" + parebthesisCloseDelum)) { // tc_appointment_seq_id
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_id),
							new Long(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "2" + parebthesisCloseDelum)) { // tc_appointment_individual_in_seq
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_individual_in_seq),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "3" + parebthesisCloseDelum)) { // tc_appointment_seq_to_date
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_seq_to_date),
							new Long(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "4" + parebthesisCloseDelum)) { // tc_appointment_year
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "5" + parebthesisCloseDelum)) { // tc_appointment_month
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "6" + parebthesisCloseDelum)) { // tc_appointment_day
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "7" + parebthesisCloseDelum)) { // tc_appointment_hour
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "8" + parebthesisCloseDelum)) { // tc_appointment_minute
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "9" + parebthesisCloseDelum)) { // tc_appointment_duration
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "10" + parebthesisCloseDelum)) { // tc_appointment_user_id
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_user_id),
							new Long(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "11" + parebthesisCloseDelum)) { // tc_appointment_state
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_state),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				// Text columns are stored as decoded, with no parsing step.
				if(field.startsWith(parebthesisOpenDelum + "12" + parebthesisCloseDelum)) { // tc_appointment_title
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_title),
							BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length())));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "13" + parebthesisCloseDelum)) { // tc_appointment_note
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_note),
							BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length())));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "14" + parebthesisCloseDelum)) { // tc_appointment_servant_id
					appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id),
							new Long(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
					
				if(field.startsWith(parebthesisOpenDelum + "15" + parebthesisCloseDelum)) { // tc_reminder_minutes
					appointmentValues.put(context.getResources().getString(R.string.tc_reminder_minutes), 
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
				
				if(field.startsWith(parebthesisOpenDelum + "16" + parebthesisCloseDelum)) { // tc_reminder_mode
					appointmentValues.put(context.getResources().getString(R.string.tc_reminder_mode), 
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
				
				if(field.startsWith(parebthesisOpenDelum + "17" + parebthesisCloseDelum)) { // tc_rsv_progress_note
					appointmentValues.put(context.getResources().getString(R.string.tc_rsv_progress_note), 
							BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length())));
					continue;
				}
				
				if(field.startsWith(parebthesisOpenDelum + "18" + parebthesisCloseDelum)) { // tc_sms_reminder_mode
					appointmentValues.put(context.getResources().getString(R.string.tc_sms_reminder_mode),
							new Integer(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
				
				if(field.startsWith(parebthesisOpenDelum + "19" + parebthesisCloseDelum)) { // tc_rsv_persons_list
					appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
							BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length())));
					continue;
				}
				
				// Coordinates are parsed as doubles, so the value has to survive the round trip
				// through its decimal string.
				if(field.startsWith(parebthesisOpenDelum + "20" + parebthesisCloseDelum)) { // tc_rsv_loc_lat
					appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lat),
							new Double(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
				
				if(field.startsWith(parebthesisOpenDelum + "21" + parebthesisCloseDelum)) { // tc_rsv_loc_lng
					appointmentValues.put(context.getResources().getString(R.string.tc_rsv_loc_lng),
							new Double(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}

				if(field.startsWith(parebthesisOpenDelum + "22" + parebthesisCloseDelum)) { // tc_rsv_rtc_start_ts
					appointmentValues.put(context.getResources().getString(R.string.tc_rsv_rtc_start_ts),
							new Long(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}

				if(field.startsWith(parebthesisOpenDelum + "23" + parebthesisCloseDelum)) { // tc_rsv_rtc_duration_ms
					appointmentValues.put(context.getResources().getString(R.string.tc_rsv_rtc_duration_ms),
							new Long(BackupHelper.decodeBase64(field.substring(field.indexOf(">") + 1, field.length()))));
					continue;
				}
			}
		} catch (Exception e) {
			// Null marks the whole record as unusable, so nothing is written for it, not even the
			// fields parsed before the failure.
			appointmentValues = null;
		}
		
		if(appointmentValues != null) {
			// The upgrade path passes the stored servant and person ids through their rdb-id
			// lookups to get local ids, then looks for an existing row to update.
			if(isUpgrade) {
				// The stored servant id is replaced by the id that findIdByRdbId returns.
				long validSid = ServantDb.findIdByRdbId(context, reservationDb, appointmentValues.getAsLong(
						context.getResources().getString(R.string.tc_appointment_servant_id)));
				// remove followed by put simply replaces the servant id with the value
				// findIdByRdbId returned.
				appointmentValues.remove(context.getResources().getString(R.string.tc_appointment_servant_id));
				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_servant_id), validSid);
				
				String rsvPersons = "";
				// Each person id is mapped the same way, and the list is rebuilt in its original
				// order. Example: "7,9", whose users map to 12 and 15, becomes "12,15".
				// parseIdList has already dropped -1 and unparseable entries.
				for(Long  sid : parseIdList(appointmentValues.getAsString(context.getResources().getString(R.string.tc_rsv_persons_list)))) {
					if(rsvPersons.length() > 0)
						rsvPersons += ",";
					
					rsvPersons += UserRepository.findIdByRdbId(context, reservationDb, sid);
				}
				
				appointmentValues.remove(context.getResources().getString(R.string.tc_rsv_persons_list));
				appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list), rsvPersons);
				
				// The match uses the remapped persons string, so it compares against the local ids
				// already stored in the table.
				long id = findIdByDateTime(context, reservationDb,
						appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_state)),
						appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_year)),
						appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_month)),
						appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_day)),
						appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_hour)),
						appointmentValues.getAsInteger(context.getResources().getString(R.string.tc_appointment_minute)), rsvPersons);

				// The backup row id moves into the rdb id column and _id is removed, so an insert
				// receives a fresh local id.
				appointmentValues.put(context.getResources().getString(R.string.tc_rdb_id), new Long(rdbId));
				appointmentValues.remove(context.getResources().getString(R.string.tc_id));

				// On a match, the date, time and persons keys are removed because they equal the
				// stored row by construction. The update then rewrites the remaining columns,
				// including rdb id.
				if(id != -1) {
					appointmentValues.remove(context.getResources().getString(R.string.tc_appointment_year));
					appointmentValues.remove(context.getResources().getString(R.string.tc_appointment_month));
					appointmentValues.remove(context.getResources().getString(R.string.tc_appointment_day));
					appointmentValues.remove(context.getResources().getString(R.string.tc_appointment_hour));
					appointmentValues.remove(context.getResources().getString(R.string.tc_appointment_minute));
					appointmentValues.remove(context.getResources().getString(R.string.tc_rsv_persons_list));
					updateAppointment(id, appointmentValues, context, reservationDb);
				} else
					insertAppointment(appointmentValues, context, reservationDb);
			} else
				insertAppointment(appointmentValues, context, reservationDb);
		}
	}

	/**
	 * Moves every APPOINTMENT_STATE_OK appointment of the source day to the destination day by
	 * rewriting only the three date columns; time, duration and everything else stay. Rows in
	 * other states remain on the source day. Both months use the same zero-based numbering as the
	 * rest of this class.
	 */
	public static void moveAppointmentsToDate(Context context, ReservationDb reservationDb, int sYear, int sMonth, int sDay, int dYear, int dMonth, int dDay) {
		String mTable = context.getResources( ).getString( R.string.db_tbl_appointment );

		String selection = context.getResources( ).getString( R.string.tc_appointment_state )
				+ " = ? AND " + context.getResources().getString( R.string.tc_appointment_year ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_month ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_day ) + " = ? ";

		// The four args bind, in order, to the state and to the source year, month and day.
		String[] args = new String[] { 
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
				"" + sYear, "" + sMonth, "" + sDay
		};

		ContentValues appointmentValues = new ContentValues();
		appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year), dYear);
		appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month), dMonth);
		appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day), dDay);

		// The first SMS call runs while the rows still carry the source date, and the second after
		// they carry the destination date, so the update has to stay between the two calls.
		ReservationSmsSender.sendSmsForAppointments(sYear, sMonth, sDay, 2, context, reservationDb);
		reservationDb.getWritableDatabase().update(mTable, appointmentValues, selection, args);
		ReservationSmsSender.sendSmsForAppointments(dYear, dMonth, dDay, 1, context, reservationDb);
	}

	/**
	 * Deletes by _id and always reports true, even when no row matched. It then records the
	 * current time as the last data update through WebCalSyncState.
	 */
	public static boolean deleteAppointment( long rowId, Activity context, ReservationDb reservationDb )
	{
		boolean finished = false;

		String mTable = context.getResources().getString( R.string.db_tbl_appointment );
		String[] args = new String[] { "" + rowId };
		 reservationDb.getWritableDatabase().delete(mTable, "_id = ?", args);

		 finished = true;

		 // The timestamp is taken after the delete, so it reflects when the change was made.
		 new WebCalSyncState().setLastDataUpdate(context, System.currentTimeMillis(), 2);
		 return finished;
	}

	/**
	 * Writes only the keys present in appointmentValues to the row with that _id and leaves other
	 * columns untouched. It returns true whether or not a row matched.
	 */
	public static boolean updateAppointment(long rowId, ContentValues appointmentValues, Context context, 
			ReservationDb reservationDb) {

		boolean finished = false;
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String[] args = new String[] { "" + rowId };

		reservationDb.getWritableDatabase().update(mTable, appointmentValues, "_id = ?", args);
		finished = true;

		return finished;
	}

	public static boolean deleteAllAppointments(Activity context, ReservationDb reservationDb) {
		boolean finished = false;
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		// A null where clause removes every row. A non-negative count, including 0 for an empty
		// table, yields true.
		int deleted = reservationDb.getWritableDatabase().delete( mTable, null, null );
		if(deleted >= 0)
			finished = true;

		return finished;
	}
	
	/**
	 * Serialises every appointment into one string per row: a record-open marker with the id, then
	 * tags 0 to 23, each written as lt, tag, gt, base64 value, nlt, tag, gt, and finally the
	 * record-close marker. Only the first record is prefixed with a column-header marker. Returns
	 * null, not an empty list, when there are no rows.
	 */
	public static ArrayList<String> exportAppointments(Activity context, ReservationDb reservationDb) {
		ArrayList<String> exported = null;

		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String virtualColumnDelimiter = context.getResources().getString(R.string.a15f);
		String[] columns = new String[] {
				context.getResources().getString( R.string.tc_id )
		};

		// Only ids are read here. Each row is then reloaded in full through getAppointmentValues,
		// which costs one extra query per row.
		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				null,
				null, 
				null,
				null,
				null,
				null);

        String parebthesisOpenDelum = context.getResources().getString(R.string.lt);
        String parebthesisOpenNDelum = context.getResources().getString(R.string.nlt);
        String parebthesisCloseDelum = context.getResources().getString(R.string.gt);
        String drecOpenDelum = context.getResources().getString(R.string.dr);
        String drecCloseDelum = context.getResources().getString(R.string.ndr);
        // The column-header open marker is the ltt string followed by the a15f delimiter string.
        String dcolOpenDelum = context.getResources().getString(R.string.ltt) + virtualColumnDelimiter; 
        String dcolCloseDelum = context.getResources().getString(R.string.nltt);
		// Only the first record carries the column header.
		String nField = dcolOpenDelum + dcolCloseDelum;
		// exported is created only once a first row exists, which is why an empty table returns
		// null.
		if(cursor != null && cursor.moveToFirst()) {
			exported = new ArrayList<String>();
			
			int row_cnt = 0;
			do {
				Long row_id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString( R.string.tc_id ))));
				
				// Example: with ids 4 and 9, the first string starts with the header marker, then
				// the record marker and 4; the second starts with the record marker and 9 only.
				String exportedRecord = nField
                        + drecOpenDelum + row_id + parebthesisCloseDelum; // Start new record.
				
				// The reloaded map has no _id or rdb id key, so neither is encoded as a tag; the
				// id appears only in the record marker.
				ContentValues appointmentValues = getAppointmentValues(row_id, context, reservationDb);
				RowValues rowValues = new RowValues(row_id, appointmentValues);
				
				// tc_appointment_repeat_mode -> 0
				String field = exportedRecord + parebthesisOpenDelum + "0" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString(R.string.tc_appointment_repeat_mode))) + parebthesisOpenNDelum 
                        + "0" + parebthesisCloseDelum;

				// tc_appointment_seq_id -> 1
				field += parebthesisOpenDelum + "1" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_seq_id ))) + parebthesisOpenNDelum
						+ "1" + parebthesisCloseDelum;
				
				// tc_appointment_individual_in_seq -> 2
				field += parebthesisOpenDelum + "2" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_individual_in_seq ))) + parebthesisOpenNDelum
						+ "2" + parebthesisCloseDelum;
				
				// tc_appointment_seq_to_date -> 3
				field += parebthesisOpenDelum + "3" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(
                        context.getResources().getString( R.string.tc_appointment_seq_to_date ))) + parebthesisOpenNDelum
						+ "3" + parebthesisCloseDelum;
				
				// tc_appointment_year -> 4
				field += parebthesisOpenDelum + "4" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_year ))) + parebthesisOpenNDelum 
						+ "4" + parebthesisCloseDelum;
				
				// tc_appointment_month -> 5
				field += parebthesisOpenDelum + "5" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_month ))) + parebthesisOpenNDelum
						+ "5" + parebthesisCloseDelum;
				
				// tc_appointment_day -> 6
				field += parebthesisOpenDelum + "6" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_day ))) + parebthesisOpenNDelum 
						+ "6" + parebthesisCloseDelum;
				
				// tc_appointment_hour -> 7
				field += parebthesisOpenDelum + "7" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_hour ))) + parebthesisOpenNDelum
						+ "7" + parebthesisCloseDelum;
				
				// tc_appointment_minute -> 8
				field += parebthesisOpenDelum + "8" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_minute ))) + parebthesisOpenNDelum 
						+ "8" + parebthesisCloseDelum;
				
				// tc_appointment_duration -> 9
				field += parebthesisOpenDelum + "9" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_duration ))) + parebthesisOpenNDelum
						+ "9" + parebthesisCloseDelum;
				
				// tc_appointment_user_id -> 10
				field += parebthesisOpenDelum + "10" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(
                        context.getResources().getString( R.string.tc_appointment_user_id ))) + parebthesisOpenNDelum
						+ "10" + parebthesisCloseDelum;
				
				// tc_appointment_state -> 11
				field += parebthesisOpenDelum + "11" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_appointment_state ))) + parebthesisOpenNDelum
						+ "11" + parebthesisCloseDelum;
				
				// tc_appointment_title -> 12
				field += parebthesisOpenDelum + "12" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(
                        context.getResources().getString( R.string.tc_appointment_title ))) + parebthesisOpenNDelum 
						+ "12" + parebthesisCloseDelum;
				
				// tc_appointment_note -> 13
				field += parebthesisOpenDelum + "13" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues( ).getAsString( 
                        context.getResources().getString( R.string.tc_appointment_note ))) + parebthesisOpenNDelum 
						+ "13" + parebthesisCloseDelum;

				// tc_appointment_servant_id -> 14
				field += parebthesisOpenDelum + "14" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(
                        context.getResources().getString(R.string.tc_appointment_servant_id))) + parebthesisOpenNDelum 
						+ "14" + parebthesisCloseDelum;
				
				// tc_reminder_minutes -> 15
				field += parebthesisOpenDelum + "15" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_reminder_minutes ))) + parebthesisOpenNDelum
						+ "15" + parebthesisCloseDelum;
				
				// tc_reminder_mode -> 16
				field += parebthesisOpenDelum + "16" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString( R.string.tc_reminder_mode ))) + parebthesisOpenNDelum
						+ "16" + parebthesisCloseDelum;
				
				// tc_rsv_progress_note -> 17
				field += parebthesisOpenDelum + "17" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(
                        context.getResources().getString(R.string.tc_rsv_progress_note))) + parebthesisOpenNDelum
						+ "17" + parebthesisCloseDelum;

				// tc_sms_reminder_mode -> 18
				field += parebthesisOpenDelum + "18" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsInteger(
                        context.getResources().getString(R.string.tc_sms_reminder_mode))) + parebthesisOpenNDelum
						+ "18" + parebthesisCloseDelum;
				
				// tc_rsv_persons_list -> 19
				field += parebthesisOpenDelum + "19" + parebthesisCloseDelum 
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsString(
                                context.getResources().getString(R.string.tc_rsv_persons_list))) + parebthesisOpenNDelum
						+ "19" + parebthesisCloseDelum;

				// tc_rsv_loc_lat -> 20
				field += parebthesisOpenDelum + "20" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsDouble(
                        context.getResources().getString( R.string.tc_rsv_loc_lat ))) + parebthesisOpenNDelum
						+ "20" + parebthesisCloseDelum;
				
				// tc_rsv_loc_lng -> 21
				field += parebthesisOpenDelum + "21" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsDouble(
                        context.getResources().getString( R.string.tc_rsv_loc_lng ))) + parebthesisOpenNDelum
						+ "21" + parebthesisCloseDelum;

				// tc_rsv_rtc_start_ts -> 22
				field += parebthesisOpenDelum + "22" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(
                        context.getResources().getString( R.string.tc_rsv_rtc_start_ts ))) + parebthesisOpenNDelum
						+ "22" + parebthesisCloseDelum;

				// tc_rsv_rtc_duration_ms -> 23
				field += parebthesisOpenDelum + "23" + parebthesisCloseDelum
						+ BackupHelper.encodeBase64("" + rowValues.getValues().getAsLong(
                        context.getResources().getString( R.string.tc_rsv_rtc_duration_ms ))) + parebthesisOpenNDelum
						+ "23" + parebthesisCloseDelum;

				// Each value was built with "" + ..., so a null column became the text "null"
				// before encoding. The tag numbers must stay identical to the ones
				// saveParsedAppointment matches.
				field += drecCloseDelum;
				
				exported.add(row_cnt, field);
				row_cnt++;
				// Clearing nField after the first record keeps the header off every later record.
				nField = "";
			} while (cursor.moveToNext());
        }
		
		if(cursor != null)
			cursor.close();
		
		return exported;
	}


	/**
	 * Parses "id:level" pairs separated by commas into TimedEntry objects. A pair is kept only if
	 * it splits into exactly two parts and its id parses to a value above 0; a level that fails to
	 * parse becomes -1. Example: "5:2,x:1,7,8:y" gives (5,2) and (8,-1).
	 */
	public static ArrayList<TimedEntry> parseIdLevelPairs(String pairsList) {
		ArrayList<TimedEntry> pairs = new ArrayList<TimedEntry>();
		int cur = 0;

		String[] idLists = pairsList.split(",");
		for(String pair : idLists) {
			// A piece with no colon, or with more than one, does not give exactly two tokens and
			// is skipped.
			String[] tokens = pair.split(":");
			if(tokens.length == 2) {
				long id = -1;
				try {
					id = Long.parseLong(tokens[0]);
				} catch (Exception e) {
				}

				int level = -1;
				try {
					level = Integer.parseInt( tokens[1] );
				} catch( Exception e ) {
				}

				// id stays -1 when parsing fails, so this test also rejects bad ids; 0 and
				// negative values are rejected as well.
				if(id > 0) {
					pairs.add( cur, new TimedEntry( id, level ) );
					cur++;
				}
			}
		}

		return pairs;
	}

	/**
	 * Removes one user id from every appointment's persons list and deletes any appointment whose
	 * list becomes empty. Every appointment row is scanned regardless of state. The last-update
	 * time is recorded at the end.
	 */
	public static void removePersonFromAppointments(long appUserId, Activity context, ReservationDb reservationDb) {
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);

		// The two dispatchAction calls bracket every write in this method: "RM" runs before the
		// scan and "ST" after the deletions.
		ReminderService.dispatchAction( context, "RM", "" );

		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id),
				context.getResources().getString(R.string.tc_rsv_persons_list)
		};

		ArrayList<Long> dOrphansIds = new ArrayList<>();
		dOrphansIds.clear();
		ContentValues values = new ContentValues();

		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				null,
				null, 
				null,
				null,
				null,
				null);

		if(cursor != null && cursor.moveToFirst()) {
			do {
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
				ArrayList<Long> rsvPersonsIds = AppointmentDao.parseIdList(
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

				// Rows with an empty list, or whose entries all fail to parse, are skipped before
				// the contains check.
				if(rsvPersonsIds.size() == 0)
					continue;

				// Boxing to Long makes contains and remove compare by value, and it selects
				// remove(Object) rather than remove(int index).
				if(!rsvPersonsIds.contains(new Long(appUserId)))
					continue;

				rsvPersonsIds.remove(new Long(appUserId));

				// Example: "3,5,8" without 5 is written back as "3,8". A list of just "5" becomes
				// empty, so the row is queued for deletion. parseIdList also drops -1 and
				// unparseable entries, so the rewritten string can be shorter than that.
				if(rsvPersonsIds.size() > 0) {
					String rsvPersonsList = "";

					for(Long pid : rsvPersonsIds) {
						if(rsvPersonsList.length() > 0)
							rsvPersonsList += ",";

						rsvPersonsList += pid;
					}

					// One ContentValues is reused for every row; clear keeps an earlier row's list
					// out of this update.
					values.clear();
					values.put(context.getResources().getString(R.string.tc_rsv_persons_list), rsvPersonsList);
					updateAppointment(rowId, values, context, reservationDb);
				} else
					dOrphansIds.add(new Long(rowId));
			} while (cursor.moveToNext());
		} 

		/* Actions for deletions that don't collide with reading. */
		for(Long orphanId : dOrphansIds) {
			// The deletions run after the scan has read every row. Each queued id is deleted by
			// its own statement.
			String selection = (context.getResources().getString(R.string.tc_id) + " = ?");
			String[] args = new String[] { "" + orphanId };
			reservationDb.getWritableDatabase().delete(mTable, selection, args);
		}

		if(cursor != null)
			cursor.close();

		ReminderService.dispatchAction( context, "ST", "" );

		// The timestamp is recorded after the "ST" dispatch, once every change has been made.
		new WebCalSyncState().setLastDataUpdate( context, System.currentTimeMillis(), 2 );
	}
	
	/**
	 * Deletes every row that shares the sequence id, in any state.
	 */
	public static void deleteBySeqId(long seqId, Context context, ReservationDb reservationDb) {
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		
		String selection = (context.getResources().getString(R.string.tc_appointment_seq_id) + " = ?"); 
		String[] args = new String[] { "" + seqId };
		
		reservationDb.getWritableDatabase().delete(mTable, selection, args);
	}
	
	/**
	 * Duplicates every APPOINTMENT_STATE_OK appointment of the source day onto the destination
	 * day. Each copy takes the source row's time, duration, people, notes, reminders, services and
	 * location. A new row receives values only for the keys put here; _id is not among them, so
	 * each insert gets a new row id.
	 */
	public static void copyAppointmentsToDate(Context context, ReservationDb reservationDb, int sYear, int sMonth, int sDay, int dYear, int dMonth, int dDay) {
		String mTable = context.getResources( ).getString( R.string.db_tbl_appointment );
		String selection = context.getResources( ).getString( R.string.tc_appointment_state ) + " = ? AND "
				+ context.getResources( ).getString( R.string.tc_appointment_year ) + " = ? AND "
				+ context.getResources( ).getString( R.string.tc_appointment_month ) + " = ? AND "
				+ context.getResources( ).getString( R.string.tc_appointment_day ) + " = ? ";
		// Args bind in order to the state and to the source year, month and day.
		String[] args = new String[] { "" + context.getResources( ).getInteger( R.integer.APPOINTMENT_STATE_OK ), "" + sYear, "" + sMonth, "" + sDay };
		String[] columns = new String[] { "*" };
		ContentValues appointmentValues = new ContentValues();

		Cursor cursor = reservationDb.getWritableDatabase( ).query( mTable, columns, selection, args, null, null, null, null );

		if( cursor != null && cursor.moveToFirst( ) )
		{
			do
			{
				// The same ContentValues is cleared for each row, so each insert carries only that
				// row's values.
				appointmentValues.clear( );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_year ), dYear );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_month ), dMonth );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_day ), dDay );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_repeat_mode ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_repeat_mode ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_seq_id ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_seq_id ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_seq_to_date ), 
						cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_seq_to_date ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_hour ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_hour ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_minute ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_minute ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_duration ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_duration ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_user_id ), 
						cursor.getLong( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_user_id ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_state ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_state ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_title ), 
						cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_title ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_note ),
						cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_note ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_appointment_servant_id ),
						cursor.getLong( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_appointment_servant_id ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_reminder_minutes ), 
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_reminder_minutes ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_reminder_mode ),
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_reminder_mode ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_sms_reminder_mode ),
						cursor.getInt( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_sms_reminder_mode ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_rsv_progress_note ),
						cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_rsv_progress_note ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_rsv_persons_list ),
						cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_rsv_persons_list ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_rsv_srvcs ),
						cursor.getString( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_rsv_srvcs ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_rsv_loc_lat ),
						cursor.getDouble( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_rsv_loc_lat ) ) ) );
				appointmentValues.put( context.getResources( ).getString( R.string.tc_rsv_loc_lng ),
						cursor.getDouble( cursor.getColumnIndex( context.getResources( ).getString( R.string.tc_rsv_loc_lng ) ) ) );

				// Unlike insertAppointment, a failure here is not caught. It propagates to the
				// caller and skips the remaining rows and the SMS call.
				reservationDb.getWritableDatabase().insertOrThrow(mTable, null, appointmentValues);
			} while( cursor.moveToNext( ) );
		}

		if(cursor != null)
			cursor.close();

		// Only the destination day is passed, with mode 1, after all copies exist.
		ReservationSmsSender.sendSmsForAppointments(dYear, dMonth, dDay, 1, context, reservationDb);
	}

	/**
	 * Answers whether any non-IN_CACHE appointment from today on has a local or SMS reminder time
	 * more than 15 seconds after now. It stops at the first such row. Unlike getUpcomingReminders,
	 * it has no 50-row cap and no lookback window.
	 */
	public static boolean hasUpcomingReminder(Context context, ReservationDb reservationDb) {
		long refMins = System.currentTimeMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		
		String mTable = context.getString(R.string.db_tbl_appointment);
		
		String[] columns = new String[] {
				context.getString(R.string.tc_id),
				context.getString(R.string.tc_appointment_year),
				context.getString(R.string.tc_appointment_month),
				context.getString(R.string.tc_appointment_day),
				context.getString(R.string.tc_appointment_hour),
				context.getString(R.string.tc_appointment_minute),
				context.getString(R.string.tc_appointment_state),
				context.getString(R.string.tc_reminder_minutes),
				context.getString(R.string.tc_reminder_mode),
				context.getString(R.string.tc_sms_reminder_mode)
		};
		
		// This selection matches getUpcomingReminders, with the same start-of-today cut and the
		// same mode test.
		String selection = context.getString(R.string.tc_appointment_state)
				+ " <> ?  AND ( " 
				+ context.getString(R.string.tc_reminder_mode) + " <> ? OR " 
				+ context.getString(R.string.tc_sms_reminder_mode) + " <> ?  ) AND ( "
				+ "strftime('%Y-%m-%d %H:%M:%S', "
				+ context.getResources().getString(R.string.tc_appointment_year) + "||'-'||substr('0' || ("
				+ context.getString(R.string.tc_appointment_month) + "+1), -2)"
				+ " ||'-'||substr('0' || (" + context.getString(R.string.tc_appointment_day) + "), -2) "
				+ " ||' '||substr('0' || (" + context.getString(R.string.tc_appointment_hour) + "), -2) "
				+ " ||':'||substr('0' || (" + context.getString(R.string.tc_appointment_minute) + "), -2) "
				+ " ||':'||'00', '-0 day' )"
				+ " >= "
				+ "DATETIME('now', 'start of day')"
				+ " )";
		
		
		// The args also match getUpcomingReminders: the excluded state and -1 for both reminder
		// modes.
		String[] args = new String[] { "" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "-1", "-1" };
		
		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				null,
				null);

		if(cursor != null && cursor.moveToFirst()) {
			do {
				// Rows with both modes at -1 are already excluded by the SQL; this repeats that
				// test in Java.
				if(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_reminder_mode))) == -1
						&& cursor.getLong(cursor.getColumnIndex(context.getString(R.string.tc_sms_reminder_mode))) == -1)
					continue;
				
				// The five-field set replaces the date and time and keeps the milliseconds of the
				// instance; seconds are zeroed right after.
				calendar.set( 
						cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_appointment_year))),
						cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_appointment_month))),
						cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_appointment_day))),
						cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_appointment_hour))),
						cursor.getInt(cursor.getColumnIndex(context.getString(R.string.tc_appointment_minute)))
						);

				calendar.set(Calendar.SECOND, 0);
				
				long appTSms = calendar.getTimeInMillis();
				long rmdTSmsL = ReminderTimeCalc.getReminderTime(cursor.getInt(cursor.getColumnIndex(
						context.getString(R.string.tc_reminder_mode))), appTSms);
				
				long rmdTSmsS = ReminderTimeCalc.getReminderTime(cursor.getInt(cursor.getColumnIndex(
						context.getString(R.string.tc_sms_reminder_mode))), appTSms);

				// Either channel's reminder time counts here, without checking that its own mode
				// is set. Example: a reminder at now plus 10 s fails and one at now plus 20 s
				// passes.
				if(rmdTSmsL > refMins + 1000 * 15 || rmdTSmsS > refMins + 1000 * 15) {
					// The cursor is closed before this early return because the close at the end
					// is not reached.
					cursor.close();
					return true;
				}
			} while (cursor.moveToNext());
		} 
		
		if(cursor != null)
			cursor.close();
		
		return false;
	}

	/**
	 * Returns true when the day has no APPOINTMENT_STATE_OK rows; rows in other states are
	 * ignored. The rows are counted by stepping the cursor, and only zero versus non-zero matters.
	 */
	public static boolean hasNoAppointmentsOnDate(Context context, ReservationDb reservationDb, int year, int month, int day) {
		boolean rv = false;

		String mTable = context.getResources().getString( R.string.db_tbl_appointment );
		String selection = context.getResources().getString( R.string.tc_appointment_state )
				+ " = ? AND " + context.getResources().getString( R.string.tc_appointment_year ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_month ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_day ) + " = ? ";

		String[] args = new String[] { 
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
				"" + year, "" + month, "" + day
		};

		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id)
		};

		int numOfRecords = 0;
		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				null,
				null);

		if(cursor != null && cursor.moveToFirst()) {
			do {
				numOfRecords++;
			} while (cursor.moveToNext());
		} 

		if(cursor != null)
			cursor.close();

		// Any count above zero leaves rv false.
		if(numOfRecords == 0)
			rv = true;

		return rv;
	}

	/**
	 * Returns keys "lat" and "lng" for the appointment with id cuId. The appointment's own
	 * coordinates are used unless both are -1. In that case persons are tried in list order, and
	 * the first user with neither coordinate at -1 wins. If no user qualifies, the values of the
	 * last loaded user remain.
	 */
	public static ContentValues getAppointmentLocation(long cuId, Context context, ReservationDb reservationDb) {
		double lat = -1D;
		double lng = -1D;

		ContentValues values = new ContentValues();
		ContentValues appUser = new ContentValues();

		// The row is read through getAppointmentValues, so the coordinate keys are present
		// whenever the row exists.
		ContentValues appointmentValues = getAppointmentValues(cuId, context, reservationDb);
		lat = appointmentValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_loc_lat));
		lng = appointmentValues.getAsDouble(context.getResources().getString(R.string.tc_rsv_loc_lng));

		/*
		 * Get appointment's location and then starting client's if that fails. */
		if(lat == -1D && lng == -1D) {
			ArrayList<Long> appClientsIds = AppointmentDao.parseIdList(
					appointmentValues.getAsString(context.getResources().getString(R.string.tc_rsv_persons_list)));
			for(Long appUserId : appClientsIds) {
				appUser = UserRepository.loadUser(appUserId, context, reservationDb);
				if(appUser == null || appUser.size() == 0)
					continue;

				lat = appUser.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lat));
				lng = appUser.getAsDouble(context.getResources().getString(R.string.tc_user_loc_lng));
				// The break needs both coordinates set, so a user with only one of them at -1 is
				// passed over.
				if(lat != -1D && lng != -1D)
					break;
			}
		}

		// Both keys are always written, with -1 left in place when no coordinate was found.
		values.put("lat", lat);
		values.put("lng", lng);

		return values;
	}

	/**
	 * Deletes every row whose rdb id is -1, the value resetRdbIds writes into all rows; calling
	 * resetRdbIds first would make this delete the whole table.
	 */
	public static void deleteUnsyncedAppointments(Activity context, ReservationDb reservationDb) {
		String mTable = context.getResources().getString(R.string.db_tbl_appointment);
		String selection = (context.getResources().getString(R.string.tc_rdb_id) + " = ?"); 
		String[] args = new String[] { "-1" };

		reservationDb.getWritableDatabase().delete(mTable, selection, args);
	}

	/**
	 * Deletes the day's APPOINTMENT_STATE_OK rows. The SMS call with mode 2 runs first, while
	 * those rows still exist.
	 */
	public static void deleteOkAppointmentsOfDay(Context context, ReservationDb reservationDb, int sYear, int sMonth, int sDay) {
		String mTable = context.getResources( ).getString( R.string.db_tbl_appointment );

		String selection = context.getResources( ).getString( R.string.tc_appointment_state )
				+ " = ? AND " + context.getResources().getString( R.string.tc_appointment_year ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_month ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_day ) + " = ? ";

		String[] args = new String[] { 
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
				"" + sYear, "" + sMonth, "" + sDay
		};

		ReservationSmsSender.sendSmsForAppointments(sYear, sMonth, sDay, 2, context, reservationDb);
		reservationDb.getWritableDatabase().delete(mTable, selection, args);
	}

	/**
	 * Collects phone contacts of the people booked on the day's APPOINTMENT_STATE_OK appointments
	 * into a ContactList of three parallel lists: names, phone numbers and empty comments. Each
	 * phone number appears once, under the first person seen with it, and users without a phone
	 * number are skipped.
	 */
	public static ContactList getContactsOfDay(Context context, ReservationDb reservationDb, int year, int month, int day) {
		ArrayList<String> modcsContacts = null;
		ArrayList<String> names = null;
		ArrayList<String> comments = null;

		int rowCnt = 0;

		String mTable = context.getResources().getString( R.string.db_tbl_appointment );
		String selection = context.getResources().getString( R.string.tc_appointment_state )
				+ " = ? AND " + context.getResources().getString( R.string.tc_appointment_year ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_month ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_day ) + " = ? ";

		String[] args = new String[] { 
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
				"" + year, "" + month, "" + day	};

		String[] columns = new String[] {
				context.getResources().getString(R.string.tc_rsv_persons_list)
		};

		modcsContacts = new ArrayList<String>();
		names = new ArrayList<String>();
		comments = new ArrayList<String>();
		Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
				columns,
				selection,
				args,
				null,
				null,
				null,
				null);

		if(cursor != null && cursor.moveToFirst()) {
			do {
				String appClients = cursor.getString(
						cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list)));
				// Appointments with no persons text are skipped before parsing.
				if(appClients == null || appClients.isEmpty())
					continue;

				ArrayList<Long> appClientsIds = AppointmentDao.parseIdList(appClients);
				for(Long appUserId : appClientsIds) {
					ContentValues appUser = UserRepository.loadUser(appUserId, context, reservationDb);
					if(appUser == null || appUser.size() == 0)
						continue;

					// Deduplication is by phone text only. The same person booked in two
					// appointments is listed once, while two users with different numbers give two
					// entries.
					if( !appUser.getAsString( context.getResources( ).getString( R.string.tc_user_tel_no ) ).isEmpty( ) &&
							!modcsContacts.contains( appUser.getAsString( context.getResources( ).getString( R.string.tc_user_tel_no ) ) ) ) {
						String name = appUser.getAsString( context.getResources().getString( R.string.tc_user_surname ) );
						// The space is added only after a non-empty surname, so a user with just a
						// first name gets no leading space.
						if( name != null && !name.isEmpty( ) )
							name += " ";

						name += appUser.getAsString( context.getResources( ).getString( R.string.tc_user_name ) );
						// rowCnt keeps the three lists aligned at the same index.
						modcsContacts.add( rowCnt, appUser.getAsString( context.getResources( ).getString( R.string.tc_user_tel_no ) ) );
						names.add( rowCnt, name );
						comments.add( rowCnt, "" );

						rowCnt++;
					}
				}
			} while (cursor.moveToNext());
		} 

		if(cursor != null)
			cursor.close();

		// With no matching rows the three lists are empty, and the ContactList is still returned.
		return new ContactList( names, modcsContacts, comments );
	}

	/**
	 * Sets rdb id to -1 on every appointment row, whatever its state.
	 */
	public static void resetRdbIds(Activity context, ReservationDb reservationDb) {
		String mTable = context.getResources().getString( R.string.db_tbl_appointment );
		ContentValues values = new ContentValues();
		values.put(context.getResources().getString(R.string.tc_rdb_id ), -1);

        reservationDb.getWritableDatabase().update(mTable, values, null, null);
	}


    /**
     * Lists the day's APPOINTMENT_STATE_OK rows, copying only date, time, duration and persons. No
     * ORDER BY is given, so the row order is whatever SQLite returns.
     */
    public static ArrayList<RowValues> getOkAppointmentsOfDayList(Context context, ReservationDb reservationDb, int mYear, int mMonth, int day) {
        ArrayList<RowValues> times = new ArrayList<RowValues>();

        String mTable = context.getResources( ).getString( R.string.db_tbl_appointment );

        String selection = context.getResources( ).getString( R.string.tc_appointment_state )
				+ " = ? AND " + context.getResources().getString( R.string.tc_appointment_year ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_month ) + " = ? AND "
				+ context.getResources().getString( R.string.tc_appointment_day ) + " = ? ";

        String[] args = new String[] { 
				"" + context.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK),
				"" + mYear, "" + mMonth, "" + day
        };

        String[] columns = new String[] {
				context.getResources().getString(R.string.tc_id), 
				context.getResources().getString(R.string.tc_appointment_year),
				context.getResources().getString(R.string.tc_appointment_month),
				context.getResources().getString(R.string.tc_appointment_day),
				context.getResources().getString(R.string.tc_appointment_hour),
				context.getResources().getString(R.string.tc_appointment_minute),
				context.getResources().getString(R.string.tc_appointment_duration),
				context.getResources().getString(R.string.tc_rsv_persons_list)
        };


        Cursor cursor = reservationDb.getWritableDatabase().query(mTable,
                columns,
                selection,
                args,
                null,
                null,
                null,
                null);

        // An empty day gives an empty list, never null.
        if(cursor != null && cursor.moveToFirst()) {
            int row_cnt = 0;
            do {
                Long row_id = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.tc_id))));
                ContentValues appointmentValues = new ContentValues();

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_year),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_year))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_month),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_month))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_day),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_day))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_hour),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_hour))));

                appointmentValues.put(context.getResources().getString(R.string.tc_appointment_minute),
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_minute))));

				appointmentValues.put(context.getResources().getString(R.string.tc_appointment_duration),
						cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.tc_appointment_duration))));

                appointmentValues.put(context.getResources().getString(R.string.tc_rsv_persons_list),
						cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.tc_rsv_persons_list))));

                RowValues rowValues = new RowValues(row_id, appointmentValues);

                times.add(row_cnt, rowValues);
                row_cnt++;
            } while (cursor.moveToNext());
        }

		if(cursor != null)
			cursor.close();

        return times;
    }
}
