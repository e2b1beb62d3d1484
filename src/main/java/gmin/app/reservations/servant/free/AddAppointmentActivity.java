/*
 * Runs the form that creates a new appointment or edits a stored one, keeping the whole form state
 * in this activity's fields: date and time parts, duration, servant, repeat settings, participant
 * id list, services list and location. onCreate reads the intent extras and wires every button.
 * onStart runs again each time the form becomes visible; it refills names and either loads the row
 * through loadAppointment or applies defaults for a new appointment. Pickers and dialogs report
 * back through onActivityResult and the Handler.Callback fields, which update the fields and
 * recheck collisions to enable or dim the OK button. saveOrCancel turns the fields into one
 * ContentValues payload and picks single insert, update, series insert or row delete. Map
 * coordinates travel through the app's shared preferences, which onCreate resets, loadAppointment
 * fills and onResume reads back.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import gmin.app.lib.modcsappcommon.BatteryOptimizationHelper;
import gmin.app.reservations.tiles.free.map.MapItemLocationAct;
import gmin.app.reservations.tiles.free.map.MapMarkers;
import gmin.app.reservations.ts.free.rmd.ReminderService;
import gmin.app.reservations.ts.free.rmd.ReservationSmsSender;
import gmin.app.reservations.ts.free.shape.TimestampTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Month values in m are zero-based, matching Calendar.MONTH, because every Calendar built here
 * passes m straight into Calendar.set.
 */
public class AddAppointmentActivity extends Activity {

	/**
	 * Static, so every instance shares it; onCreate resets it to false. Picking a different date,
	 * time, repeat mode or repeat end sets it. saveOrCancel reads it to decide how an in-cache
	 * appointment is written, and updateDateTimeLabels reads it to turn the labels white and drop
	 * the "**" header marks.
	 */
	static boolean dateOrTimeChanged;

	private ReservationDb rdb;
	private SettingsStore sett;
	private int y;
	private int m;
	private int d;
	private int h;
	private int minute;
	/**
	 * Appointment state column as loaded by loadAppointment; -1 for a new appointment until
	 * saveOrCancel puts APPOINTMENT_STATE_OK into the payload.
	 */
	private int state;
	/**
	 * Intent extra "mode", compared against R.id.whole_seq_btn and R.id.single_only_btn to choose
	 * between editing a whole series and editing one member of it.
	 */
	private int seq_flag;
	/**
	 * True only after loadAppointment finds the row in the APPOINTMENT_STATE_IN_CACHE state;
	 * deleteCallback then refuses to delete.
	 */
	private boolean inCache;
	private ArrayAdapter<String> suggestAdapter;
	private String[] userNames;
	/**
	 * Only ever set to -1 here; in onStart a value other than -1 skips the caller-number lookup
	 * once and is then reset.
	 */
	private long skipCustomerPick;
	/**
	 * -1 means a new appointment; any other value is the row id being edited. The delete button,
	 * loadAppointment and most save paths branch on it.
	 */
	private long appointmentId;
	private AdView adView;
	String tableName;
	AutoCompleteTextView cu_filter_edit;
	EditText note_edit;
	EditText title_edit;
	/**
	 * User id picked through the name field; -1 means none. Any text edit clears it, and the pick
	 * handlers reset it to -1 once the id has been added to personsIdList.
	 */
	long selectedCustomerId;
	/**
	 * Created at most once, in onStart, bound to rtc_row_id; stopped by onDestroy and by a
	 * repeat-mode change.
	 */
	ReservationTimer mTimer;

	private final int locationRequestCode = 43615;
	private final int modeSingle = 1;
	private final int modeSeries = 2;
	private int pickerStep = 1;
	/**
	 * Configuration values from SettingsStore, read in onCreate and again in every onStart;
	 * supplies the useGsm flag, the slot size and the default duration.
	 */
	ContentValues AppConfig = null;
	/**
	 * -1 means not set yet; loadAppointment and the new-appointment branch of onStart fill it only
	 * while it is -1, so a duration picked in the dialog is kept when onStart runs again.
	 */
	private int durationMinutes = -1;
	/**
	 * -2 means not initialised; loadAppointment reads the row only while it is -2, and onStart
	 * turns a remaining -2 into -1. saveOrCancel requires the battery exemption unless both rmMin
	 * and smsRemMinutes are -1.
	 */
	int rmMin = -2;
	int smsRemMinutes = -2;
	private TaggedMap<Long, String> servantNames = new TaggedMap<Long, String>();
	private TaggedMap<Long, String> userNamesMap = new TaggedMap<Long, String>();
	long defaultServantId = -1;
	/**
	 * Servant chosen for this appointment; -1 means none, and saveOrCancel then returns false
	 * without saving.
	 */
	long servantId = -1;
	private ArrayAdapter<CharSequence> spinnerAdapter = null;
	/**
	 * End date of a repeating series, written as the seq_to_date column. Several paths fill it
	 * with the current time when null, so it is set before saveAppointmentDraft or a click on the
	 * repeat-end button reads it.
	 */
	private Date repeatUntilDate = null;
	/**
	 * Repeat mode as loaded from the row; saveOrCancel compares it with repeat_mode to detect a
	 * switch to a repeating mode.
	 */
	private int originalRepeatMode = -1;
	private int repeat_mode = -1;
	/**
	 * Series id from the row; -1 means the appointment belongs to no series. saveOrCancel may set
	 * it to appointmentId when a single appointment becomes repeating.
	 */
	private long seq_id = -1;
	private long seqToMillis = -1;
	private int originalDuration = -1;
	/**
	 * From the row; saveOrCancel treats 0 and 1 differently for in-cache series members, and
	 * onStart disables the repeat controls when it is 1.
	 */
	private int individualInSeq = -1;
	private Activity context = this;
	String gpsText = "";
	/**
	 * Comma-separated participant user ids. The value "-1" marks the list as not yet loaded, and
	 * loadAppointment replaces it from the row only while it still holds that value.
	 */
	String personsIdList = "-1";
	/**
	 * The services column, "id:qty,..." as ServiceSelectAct returns it under "svi"; null means not
	 * yet loaded from the row.
	 */
	String servicesList = null;
	/**
	 * Latitude and longitude both at -1 mean no location is set; the same pair of -1 values is
	 * written to shared preferences by onCreate.
	 */
	double gpsLat = -1;
	double gpsLng = -1;
	Handler mHandler = new Handler();
	/**
	 * Row whose contact dialog was opened last; onRequestPermissionsResult clicks it again once a
	 * permission is granted and then forgets it.
	 */
	private LinearLayout lastClickedRow = null;
	/**
	 * Row that stores the elapsed-time counter columns: the edited appointment's own id, or for a
	 * new appointment the id set by initRtcRow.
	 */
	long rtc_row_id = 0;

	// values as loaded, compared on save to decide whether the sync timestamp is updated
	private Integer origY = null;
	/**
	 * Pairing as filled by loadAppointment and checked in saveOrCancel: origHh holds the month,
	 * origM the day, origD the hour and, below, originalStartTime the duration. The same pairing
	 * is used on both sides, so the comparison stays consistent.
	 */
	private Integer origHh = null;
	private Integer origM = null;
	private Integer origD = null;
	private Integer origMin = null;
	private Integer originalStartTime = null;
	private Boolean origInCache = null;
	private Long originalServantId = null;
	private Long origSeqId = null;
	private final int repeatUntilRequestCode = 16234;
	private final int servicesRequestCode = 20391;

	/**
	 * Receives the servant picked in GroupSelectDialog as a Long in msg.obj; setServantsButton
	 * redraws the button and stores the id only when that servant can be loaded.
	 */
	Handler.Callback servantCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			final long newServantId = (Long) msg.obj;
			setServantsButton(newServantId);
			return true;
		}
	};

	/**
	 * Handles ContactDialog actions for one participant: msg.obj is the user id and msg.arg1 the
	 * id of the clicked view. Each action is matched by two ids, the button and its surrounding
	 * layout, so a tap on either works. Returns false only when the user cannot be loaded.
	 */
	Handler.Callback userActionCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			final long userId = (Long) msg.obj;
			final int actionId = msg.arg1;

			final ContentValues userDetails = UserRepository.loadUser(userId, context, rdb);
			if (userDetails == null) {
				return false;
			}

			final String telNo = userDetails.getAsString(context.getString(R.string.tc_user_tel_no));

			switch (actionId) {
				case R.id.call_btn:
				case R.id.call_btn_ll:
					// Trimmed numbers shorter than four characters are ignored, so a blank or
					// placeholder number never starts a call.
					if (telNo.trim().length() < 4)
						break;

					PhoneCallReceiver.dial(context, telNo);
					break;

				case R.id.delete_btn:
				case R.id.delete_btn_ll:
					// Confirming removes the user from this appointment's participant list only;
					// the user record itself is left alone.
					ConfirmDeleteDialog.showConfirmDialog(findViewById(R.id.delete_btn), "?", new Handler.Callback() {
						@Override
						public boolean handleMessage(Message confirmMsg) {
							final int confirmActionId = confirmMsg.arg1;

							if (confirmActionId != R.id.ok_btn) {
								return false;
							}
							// Rebuilds the comma list without the removed id; for example "3,7,9"
							// with user 7 removed becomes "3,9", and removing the last id leaves
							// an empty string.
							ArrayList<Long> idL = AppointmentDao.parseIdList(personsIdList);

							// Long.valueOf makes this the remove(Object) overload, so the id is
							// matched by value and not used as a list index.
							idL.remove(Long.valueOf(userId));

							personsIdList = "";
							for (long id : idL) {
								if (personsIdList.length() == 0) {
									personsIdList = ("" + id);
								} else {
									personsIdList = personsIdList + "," + id;
								}
							}

							// Posted to mHandler so the rows are rebuilt on a later pass of the
							// main loop, after the confirm callback has returned.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									selectedCustomerId = -1;
									cu_filter_edit.setText("");
									loadPersons(personsIdList);
								}
							});

							return false;
						}
					}, false);
					break;

				case R.id.edit_btn:
				case R.id.edit_btn_ll: {
					Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
					intent.putExtra("user_db_id", userId);
					startActivity(intent);
					break;
				}

				case R.id.email_btn:
				case R.id.email_btn_ll:
				case R.id.sms_btn:
				case R.id.sms_btn_ll: {
					// Fills the configured message template: the date, duration, location, two
					// name forms (getDisplayName with 0 and with 1) and signature replace their
					// placeholder strings. The same text is used for SMS and e-mail.
					String dayString = sett.readConfigValue(context.getString(R.string.appCfg_msgExtTemplate));
					final Calendar apptCal = Calendar.getInstance();
					// Uses the form's current date and time, not the stored row, so unsaved
					// changes already appear in the message.
					apptCal.set(y, m, d, h, minute, 0);
					dayString = dayString.replace(getApplicationContext().getString(R.string.smsPattern_date), DateTimeFormats.formatDateTime(context, apptCal));
					dayString = dayString.replace(context.getString(R.string.smsPattern_duration), DateTimeFormats.formatDuration(context, durationMinutes));
					dayString = dayString.replace(context.getString(R.string.smsPattern_gpsLocation), MapMarkers.formatGpsCoordinates(gpsLat, gpsLng));
					dayString = dayString.replace(context.getString(R.string.smsPattern_fname), UserRepository.getDisplayName(context, rdb, userId, 0));
					dayString = dayString.replace(context.getString(R.string.smsPattern_name), UserRepository.getDisplayName(context, rdb, userId, 1));
					dayString = dayString.replace(context.getString(R.string.smsPattern_signature), sett.readConfigValue(context.getString(R.string.app_cfg_param_sms_sign)));

					// SMS and e-mail each need a trimmed phone number or address of at least four
					// characters; otherwise the action does nothing.
					if ((actionId == R.id.sms_btn) || (actionId == R.id.sms_btn_ll)) {
						if (telNo.trim().length() < 4)
							break;

						PhoneCallReceiver.sendSms(context, telNo, dayString, false);
						break;
					}
					if ((actionId == R.id.email_btn) || (actionId == R.id.email_btn_ll)) {
						final String emailAddress = userDetails.getAsString(context.getString(R.string.tc_user_email));
						if (emailAddress.trim().length() < 4)
							break;

						final Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
						emailIntent.putExtra(Intent.EXTRA_TEXT, dayString);
						emailIntent.setType("message/rfc822");

						startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.text_email)));
					}
					break;
				}

				case R.id.gpsloc_btn:
				case R.id.gpsloc_btn_ll: {
					// Opens the map only when the user has a stored location, meaning at least one
					// of lat and lng is not -1. The progress overlay shown here is hidden again by
					// onActivityResult.
					final ContentValues loc = UserRepository.loadUserLatLng(userId, context, rdb);
					if (loc == null || loc.size() == 0)
						break;

					if ((loc.getAsDouble("lat") != -1) || (loc.getAsDouble("lng") != -1)) {
						RelativeLayout v = (RelativeLayout) findViewById(R.id.running_circle_progress_rl);
						v.setVisibility(View.VISIBLE);

						Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
						intent.putExtra("lat", loc.getAsDouble("lat"));
						intent.putExtra("lng", loc.getAsDouble("lng"));
						startActivityForResult(intent, locationRequestCode);
					}
					break;
				}

				case R.id.whatsapp_btn:
				case R.id.whatsapp_ll: {
					// Builds "surname name"; when the surname is null or empty the name stays
					// empty, so the first name alone is not passed to the dialog.
					String name = userDetails.getAsString(getString(R.string.tc_user_surname)) == null ? "" : userDetails.getAsString(getString(R.string.tc_user_surname));
					if (!name.isEmpty())
						name = name + " " + userDetails.getAsString(getString(R.string.tc_user_name));

					WhatsAppHelper.showWhatsAppDialog(context, telNo, name);
					break;
				}

				default:
					break;
			}
			return true;
		}
	};

	/**
	 * Maps the duration dialog's button id to minutes, for example btn_rsvDur_1h5 to 90 and
	 * btn_rsvDur_12h to 720. Unknown ids return at once and leave the duration, label and OK
	 * button untouched.
	 */
	Handler.Callback durationCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {

			switch (msg.arg1) {
				case R.id.btn_rsvDur_10h:
					durationMinutes = 600;
					break;

				case R.id.btn_rsvDur_10min:
					durationMinutes = 10;
					break;

				case R.id.btn_rsvDur_12h:
					durationMinutes = 720;
					break;

				case R.id.btn_rsvDur_15min:
					durationMinutes = 15;
					break;

				case R.id.btn_rsvDur_1h:
					durationMinutes = 60;
					break;

				case R.id.btn_rsvDur_1h5:
					durationMinutes = 90;
					break;

				case R.id.btn_rsvDur_2h:
					durationMinutes = 120;
					break;

				case R.id.btn_rsvDur_2h5:
					durationMinutes = 150;
					break;

				case R.id.btn_rsvDur_30min:
					durationMinutes = 30;
					break;

				case R.id.btn_rsvDur_3h:
					durationMinutes = 180;
					break;

				case R.id.btn_rsvDur_3h5:
					durationMinutes = 210;
					break;

				case R.id.btn_rsvDur_45min:
					durationMinutes = 45;
					break;

				case R.id.btn_rsvDur_4h:
					durationMinutes = 240;
					break;

				case R.id.btn_rsvDur_4h5:
					durationMinutes = 270;
					break;

				case R.id.btn_rsvDur_5h:
					durationMinutes = 300;
					break;

				case R.id.btn_rsvDur_5min:
					durationMinutes = 5;
					break;

				case R.id.btn_rsvDur_6h:
					durationMinutes = 360;
					break;

				case R.id.btn_rsvDur_7h:
					durationMinutes = 420;
					break;

				case R.id.btn_rsvDur_8h:
					durationMinutes = 480;
					break;

				default:
					return true;
			}

			updateDurationLabel();

			// Rechecks the current date, time, servant and series fields with the new duration;
			// the result enables or dims the OK button but does not block editing.
			final boolean collision = AppointmentScheduler.hasCollision(context, rdb, y, m, d, h, minute, durationMinutes, servantId, appointmentId, repeat_mode, seq_id);

			// A collision disables OK and dims it to 0.8 alpha; the same pattern follows every
			// collision check in this class.
			if (collision) {
				findViewById(R.id.ok_btn).setEnabled(false);
				findViewById(R.id.ok_btn).setAlpha(0.8F);
			} else {
				findViewById(R.id.ok_btn).setEnabled(true);
				findViewById(R.id.ok_btn).setAlpha(1.0F);
			}

			return true;
		}
	};

	/**
	 * msg.obj carries the label and msg.arg1 the reminder minutes. A null label means no choice
	 * was made, and rmMin is kept.
	 */
	Handler.Callback reminderCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {

			String theText = (String) msg.obj;

			if (theText == null) {
				return true;
			}

			rmMin = msg.arg1;
			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(theText);

			updateReminderIcon();
			return true;
		}
	};

	/**
	 * Same contract as reminderCallback, applied to the SMS reminder field and its icon.
	 */
	Handler.Callback smsReminderCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {

			String theText = (String) msg.obj;

			if (theText == null) {
				return true;
			}

			smsRemMinutes = msg.arg1;
			((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(theText);

			updateSmsReminderIcon();
			return true;
		}
	};

	/**
	 * msg.arg1 is the new repeat mode and msg.obj its label. Any change also resets and disables
	 * the elapsed-time counter and marks the date as changed.
	 */
	Handler.Callback repeatCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			repeat_mode = msg.arg1;
			((TextView) findViewById(R.id.repeat_select_btn)).setText((String) msg.obj);

			if (repeat_mode != getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
				// The end date is the existing repeatUntilDate, or else the appointment day at
				// 01:00 when y, m and d are valid. If neither applies, cd stays at the current
				// time and repeatUntilDate stays null until saveAppointmentDraft fills it.
				Calendar cd = Calendar.getInstance();
				if (repeatUntilDate != null) {
					cd.setTimeInMillis(repeatUntilDate.getTime());
				} else if ((y > 0) && (m >= 0) && (d > 0)) {
					cd.set(Calendar.YEAR, y);
					cd.set(Calendar.MONTH, m);
					cd.set(Calendar.DAY_OF_MONTH, d);
					cd.set(Calendar.HOUR_OF_DAY, 1);
					repeatUntilDate = new Date();
					repeatUntilDate.setTime(cd.getTimeInMillis());
				}
				// Rechecks collisions for the whole series before the end date is shown.
				saveAppointmentDraft();
				showRepeatTo(DateTimeFormats.formatFullDate(context, cd));
			} else {
				// Switching to no repetition hides the end-date row and re-enables OK
				// unconditionally, since series collisions no longer apply.
				hideRepeatRows();
				findViewById(R.id.ok_btn).setEnabled(true);
				findViewById(R.id.ok_btn).setAlpha(1.0F);
			}

			// Zeroes the counter columns, but only for a new appointment (appointmentId below 0).
			saveRtcState();
			if (mTimer != null) {
				mTimer.setReservationId(-1);
				mTimer.stopTimer();
			}
			// The counter control is disabled and loses its listener; it stays that way until
			// onStart runs again and sets it up anew.
			findViewById(R.id.rsv_rtc_duration_btn_ll).setAlpha(0.7F);
			findViewById(R.id.rsv_rtc_duration_btn_ll).setEnabled(false);
			findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(null);
			((TextView) findViewById(R.id.rsv_rtc_duration_btn)).setText("- : -");
			dateOrTimeChanged = true;
			updateDateTimeLabels();
			return true;
		}
	};

	/**
	 * Runs after the delete confirmation. It acts only on the OK button and only for a stored
	 * appointment that is not in cache. The SMS with code 2 is sent before the delete, while the
	 * row still exists. The action "RM" goes to ReminderService before the delete and "ST" after
	 * it. Editing the whole series deletes every row with seq_id, otherwise just this row.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg1 != R.id.ok_btn)
				return false;

			if ((appointmentId == -1) || (inCache))
				return false;

			ReservationSmsSender.sendSmsForReservation(appointmentId, 2, context, rdb);
			ReminderService.dispatchAction(context, "RM", "");

			if (seq_flag == R.id.whole_seq_btn) {
				AppointmentDao.deleteBySeqId(seq_id, getApplicationContext(), rdb);
			} else {
				AppointmentDao.deleteAppointment(appointmentId, context, rdb);
			}

			ReminderService.dispatchAction(context, "ST", "");

			setResult(RESULT_OK);
			AddAppointmentActivity.this.finish();

			return false;
		}
	};

	/**
	 * Loads the row with the given id into the form. Date, time, title, state and repeat fields
	 * are always overwritten. Location, duration, both reminders, servant, note, progress note,
	 * participants and services are taken from the row only while their fields still hold the
	 * not-set value, so edits made in the form survive when onStart calls this again.
	 */
	private void loadAppointment(long id) {
		Resources res = getApplicationContext().getResources();

		String[] columns = new String[] {
				res.getString(R.string.tc_appointment_repeat_mode),
				res.getString(R.string.tc_appointment_seq_id),
				res.getString(R.string.tc_appointment_seq_to_date),
				res.getString(R.string.tc_appointment_year),
				res.getString(R.string.tc_appointment_month),
				res.getString(R.string.tc_appointment_day),
				res.getString(R.string.tc_appointment_hour),
				res.getString(R.string.tc_appointment_minute),
				res.getString(R.string.tc_appointment_duration),
				res.getString(R.string.tc_appointment_user_id),
				res.getString(R.string.tc_appointment_title),
				res.getString(R.string.tc_appointment_note),
				res.getString(R.string.tc_appointment_servant_id),
				res.getString(R.string.tc_appointment_state),
				res.getString(R.string.tc_appointment_individual_in_seq),
				res.getString(R.string.tc_reminder_minutes),
				res.getString(R.string.tc_reminder_mode),
				res.getString(R.string.tc_sms_reminder_mode),
				getResources().getString(R.string.tc_rsv_progress_note),
				getResources().getString(R.string.tc_rsv_loc_lat),
				getResources().getString(R.string.tc_rsv_loc_lng),
				getResources().getString(R.string.tc_rsv_persons_list),
				getResources().getString(R.string.tc_rsv_srvcs)
				};

		String whereClause = "_id = ?";
		String[] whereArgs = new String[] { "" + id };

		String toD = "";

		SQLiteDatabase database = rdb.getReadableDatabase();
		Cursor c = database.query(tableName, columns, whereClause, whereArgs, null, null, null, null);
		// A missing row leaves every field as it was; the participant and services reads below
		// also require a row.
		if (c != null && c.moveToFirst()) {
			y = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_year)));
			m = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_month)));
			d = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_day)));
			h = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_hour)));
			minute = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_minute)));

			ImageView locIco = (ImageView) findViewById(R.id.location_iv);

			// Coordinates from the row are copied into shared preferences because onResume, which
			// runs after onStart, reloads gpsLat and gpsLng from there and redraws the location
			// icon from those values.
			if ((gpsLat == -1) && (gpsLng == -1)) {
				gpsLat = c.getDouble(c.getColumnIndex(getResources().getString(R.string.tc_rsv_loc_lat)));
				gpsLng = c.getDouble(c.getColumnIndex(getResources().getString(R.string.tc_rsv_loc_lng)));

				SharedPreferences.Editor gpsloc_prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0).edit();
				gpsloc_prefs.putFloat(getString(R.string.appShPref_retValGpsLat), new Float(gpsLat));
				gpsloc_prefs.putFloat(getString(R.string.appShPref_retValGpsLng), new Float(gpsLng));
				gpsloc_prefs.commit();

				locIco.setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.formBtnMapLocOFFico));
			} else {
				locIco.setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.formBtnMapLocONico));
			}

			if (durationMinutes == -1) {
				originalDuration = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_duration)));
				durationMinutes = originalDuration;
			}

			if (rmMin == -2) {
				rmMin = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_reminder_mode)));
			}

			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(context, rmMin));

			updateReminderIcon();

			if (smsRemMinutes == -2) {
				smsRemMinutes = c.getInt(c.getColumnIndex(getResources().getString(R.string.tc_sms_reminder_mode)));
			}

			((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(context, smsRemMinutes));

			updateSmsReminderIcon();

			String noteCtx = c.getString(c.getColumnIndex(res.getString(R.string.tc_appointment_note)));

			if (servantId == -1) {
				setServantsButton(c.getLong(c.getColumnIndex(context.getString(R.string.tc_appointment_servant_id))));
			}

			state = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_state)));

			title_edit.setText(c.getString(c.getColumnIndex(res.getString(R.string.tc_appointment_title))));

			if (note_edit.getText().toString().trim().length() == 0) {
				note_edit.setText(noteCtx);
			}

			originalRepeatMode = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_repeat_mode)));
			repeat_mode = originalRepeatMode;
			seq_id = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_seq_id)));
			individualInSeq = c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_individual_in_seq)));
			// When the whole series is edited, the date is moved to the series appointment that
			// WorkingHours.findNextAppointment returns for seq_id, provided it returned more than
			// one value.
			if ((seq_flag == R.id.whole_seq_btn) && (originalRepeatMode != getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID))) {

				ContentValues scheduleData = WorkingHours.findNextAppointment(getApplicationContext(), rdb, seq_id, true);

				if ((scheduleData != null) && (scheduleData.size() > 1)) {
					y = scheduleData.getAsInteger(res.getString(R.string.tc_appointment_year));
					m = scheduleData.getAsInteger(res.getString(R.string.tc_appointment_month));
					d = scheduleData.getAsInteger(res.getString(R.string.tc_appointment_day));
				}
			}

			// calRm takes y, m and d but keeps the current time of day, so it is used only for
			// date-based labels.
			final Calendar calRm = Calendar.getInstance();
			calRm.set(y, m, d);

			// Editing one member of a series: the repeat label is shown and the series end date is
			// read. For the two monthly modes the label is set directly and toD stays empty, so
			// the end-date text is blank.
			if (seq_flag == R.id.single_only_btn) {

				String weekInMonth;
				String weekDay;
				String monthDay;
				if (repeat_mode != res.getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
					Calendar calRm2 = Calendar.getInstance();
					calRm2.set(Calendar.YEAR, y);
					calRm2.set(Calendar.MONTH, m);
					calRm2.set(Calendar.DAY_OF_MONTH, d);
					calRm2.set(Calendar.HOUR_OF_DAY, 1);

					// Week-of-month and the localised weekday name fill the P_WEEK_NO and
					// P_WEEK_DAY placeholders of the monthly label.
					weekInMonth = "" + calRm2.get(Calendar.WEEK_OF_MONTH);
					weekDay = String.format(Locale.getDefault(), "%tA", calRm2);
					monthDay = "" + d;
				} else {
					weekDay = "";
					weekInMonth = "";
					monthDay = "";
				}

				if (repeat_mode == getResources().getInteger(R.integer.REPEAT_EVERY_IN_SERV_DAY_CONST_ID)) {
					toD = getResources().getString(R.string.repeat_evry_day);
				} else if (repeat_mode == getResources().getInteger(R.integer.REPEAT_BY_WEEK_CONST_ID)) {
					toD = getResources().getString(R.string.repeat_evry_week);
				} else if (repeat_mode == getResources().getInteger(R.integer.REPEAT_BY_TWO_WEEKS_CONST_ID)) {
					toD = getResources().getString(R.string.repeat_bytwo_weeks);
				} else if (repeat_mode == res.getInteger(R.integer.REPEAT_MONTH_WEEK_DAY_CONST_ID)) {
					((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_month_weekday).replace("P_WEEK_NO", "" + weekInMonth).replace("P_WEEK_DAY", "" + weekDay));
				} else if (repeat_mode == res.getInteger(R.integer.REPEAT_MONTH_DAY_CONST_ID)) {
					((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_month_day).replace("P_MONTH_DAY", "" + monthDay));
				} else if (repeat_mode == getResources().getInteger(R.integer.REPEAT_BY_YEAR_CONST_ID)) {
					toD = getResources().getString(R.string.repeat_yearly);
				}
				showRepeatTo(toD);

				final Date seriesReps = new Date(c.getLong(c.getColumnIndex(res.getString(R.string.tc_appointment_seq_to_date))));
				repeatUntilDate = seriesReps;
				seqToMillis = seriesReps.getTime();

			} else if (seq_flag != R.id.whole_seq_btn) {
				if (c.getInt(c.getColumnIndex(res.getString(R.string.tc_appointment_state))) == res.getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
					long seqIdN = c.getLong(c.getColumnIndex(res.getString(R.string.tc_appointment_seq_id)));

					if (seqIdN > -1) {
						repeatUntilDate = new Date(c.getLong(c.getColumnIndex(res.getString(R.string.tc_appointment_seq_to_date))));
					} else {
						repeatUntilDate = new Date();
					}
				} else {
					repeatUntilDate = new Date(calRm.getTimeInMillis());
				}
			} else {
				final Date seriesReps = new Date(c.getLong(c.getColumnIndex(res.getString(R.string.tc_appointment_seq_to_date))));
				repeatUntilDate = seriesReps;
				seqToMillis = seriesReps.getTime();
			}

			Calendar calAp = Calendar.getInstance();
			calAp.set(y, m, d, h, minute, 0);

			// In-cache rows show gray date and time and a yellow header wrapped in "**".
			// updateDateTimeLabels keeps those marks until the date or time changes.
			if (c.getInt(c.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_appointment_state))) == getApplicationContext().getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
				((Button) findViewById(R.id.date_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textGrayColor));
				((Button) findViewById(R.id.time_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textGrayColor));
				((TextView) findViewById(R.id.hdr_label)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textYellowColor));
				((TextView) findViewById(R.id.hdr_label)).setText("** " + DateTimeFormats.formatDayOfWeek(getApplicationContext(), calAp) + " - " + DateTimeFormats.formatFullDate(getApplicationContext(), calAp) + " - " + DateTimeFormats.formatShortDate(getApplicationContext(), calAp) + " **");
				inCache = true;
			} else {
				((Button) findViewById(R.id.date_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));
				((Button) findViewById(R.id.time_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));
				((TextView) findViewById(R.id.hdr_label)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));

				((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayOfWeek(getApplicationContext(), calRm) + " - " + DateTimeFormats.formatFullDate(getApplicationContext(), calAp) + " - " + DateTimeFormats.formatShortDate(getApplicationContext(), calAp));
			}

			CustomerSelectionStore.store(getApplicationContext(), selectedCustomerId);

			// The progress note from the row is used only when the field is empty, so text typed
			// before the activity restarted is kept.
			String userNotes = ((EditText) findViewById(R.id.progress_edit)).getText().toString().trim();
			if (userNotes.length() == 0) {
				userNotes = c.getString(c.getColumnIndex(getResources().getString(R.string.tc_rsv_progress_note)));
				((EditText) findViewById(R.id.progress_edit)).setText(userNotes);
			}
		}

		// Replaced only while the list still holds the "-1" sentinel set in onCreate, so
		// participants changed in the form are not reloaded from the row.
		if (personsIdList.equals("-1") && (c != null) && (c.getCount() > 0)) {
			personsIdList = c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_persons_list)));
		}
		// servicesList stays null when the row is missing, and saveOrCancel then leaves the
		// services column out of the payload.
		if ((servicesList == null) && (c != null) && (c.getCount() > 0)) servicesList = c.getString(c.getColumnIndex(res.getString(R.string.tc_rsv_srvcs)));

		loadPersons(personsIdList);

		if (c != null)
			c.close();

		// The baseline is taken only on the first load, so later reloads from onStart do not move
		// it; saveOrCancel compares the current fields against it.
		if (origY == null) origY = new Integer(y);
		if (origHh == null) origHh = new Integer(m);
		if (origM == null) origM = new Integer(d);
		if (origD == null) origD = new Integer(h);
		if (origMin == null) origMin = new Integer(minute);
		if (originalStartTime == null) originalStartTime = new Integer(durationMinutes);
		if (originalServantId == null) originalServantId = new Long(servantId);
		if (origInCache == null) origInCache = new Boolean(inCache);
	}

	/**
	 * Rebuilds the person rows for the ids in idList, in the order UserRepository.loadUserSummaries
	 * returns rather than the list order. Ids with no user, and users whose group has no servant,
	 * get no row. When no users can be loaded, the rows stay cleared.
	 */
	private void loadPersons(String idList) {
		TextView tv = new TextView(context);

		final LinearLayout.LayoutParams lpRowContentVert = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lpRowContentVert.topMargin = 0;
		lpRowContentVert.bottomMargin = 0;

		((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();

		// The rows are already cleared, so a null user list leaves the participant area empty.
		ArrayList<RowValues> userList = UserRepository.loadUserSummaries(context, rdb);
		ArrayList<Long> selIds = AppointmentDao.parseIdList(idList);

		if (userList == null) return;

		// Rows follow the repository's order, not the order of the ids in idList; users not in the
		// list are skipped.
		for (final RowValues user : userList) {
			if (!(selIds.contains(user.getRowId())))
				continue;

			final LinearLayout.LayoutParams lpSmallRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			lpSmallRow.leftMargin = 4 * context.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);
			lpSmallRow.rightMargin = 2 * context.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV);

			final LinearLayout row = new LinearLayout(context);
			row.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
			row.setLayoutParams(lpSmallRow);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setBackgroundResource(R.drawable.list_text_row_sel);
			row.setClickable(true);

			View colorBoxView = new View(context);

			// Looks up the servant for the user's group to choose the colour box; a user whose
			// group has no servant gets no row.
			final ContentValues servantValues = ServantDb.loadServant(user.getValues().getAsLong(context.getString(R.string.tc_user_group_id)), context, rdb);
			int g_id;
			if (servantValues != null) {
				g_id = servantValues.getAsInteger(context.getString(R.string.tc_servant_const_id));
			} else {
				g_id = -1;
			}

			if (g_id == -1) continue;

			colorBoxView.setBackgroundResource(ServantDb.getServantIconRes(context, g_id));

			final LinearLayout.LayoutParams lpColor = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.grpColorBox_w), getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
			// The colour box's top margin is 0.52 of the label padding, so with a padding of 10 px
			// it gets 5 px after truncation to int.
			lpColor.topMargin = (int) (0.52f * (float) context.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));
			lpColor.bottomMargin = 0;
			colorBoxView.setLayoutParams(lpColor);

			final TextView textView = new TimestampTextView(context, user.getRowId());
			textView.setSingleLine();
			textView.setText("  " + user.getValues().getAsString(context.getString(R.string.tc_user_surname)) + " " + user.getValues().getAsString(context.getString(R.string.tc_user_name)));
			UiHelper.setTextViewAppearance(context, textView, R.style.dataForm_labelStyle);
			textView.setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));
			textView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV), 0, context.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV));

			// Remembers the row for the permission callback, then opens the contact dialog. GSM
			// actions are offered unless the useGsm config value is exactly "N" after trimming.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lastClickedRow = (LinearLayout) v;
					final boolean useGSM = !(AppConfig.getAsString(context.getString(R.string.app_cfg_param_useGsm)).trim().equals("N"));
					ContactDialog.show(context, rdb, user.getValues().getAsString(context.getString(R.string.tc_user_surname)) + " " + user.getValues().getAsString(context.getString(R.string.tc_user_name)), user.getValues().getAsString(context.getString(R.string.tc_user_tel_no)), user.getRowId(), useGSM, userActionCallback);
				}

			});

			row.addView(colorBoxView);
			row.addView(textView);

			((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(row, lpSmallRow);
		}

		ArrayList<Long> selIds2 = AppointmentDao.parseIdList(idList);
		for (int ix = 0; ix < selIds2.size(); ix++) {
			if (selIds2.get(ix) == -1)
				selIds2.remove(ix);
		}
	}

	/**
	 * Rebuilds userNamesMap from every user row as "surname name", after adding a placeholder
	 * entry for -1. A fresh call is needed after a user is created or picked so the autocomplete
	 * knows the new name. Always returns true.
	 */
	private boolean loadUserNames() {
		new TaggedMap<Long, String>();

		String usr = getApplicationContext().getResources().getString(R.string.db_tbl_user);

		String[] cols = { "_id", getApplicationContext().getResources().getString(R.string.tc_user_name), getApplicationContext().getResources().getString(R.string.tc_user_surname) };

		String[] selArgs = { "*" };

		SQLiteDatabase qdb = rdb.getReadableDatabase();

		// No selection or sort is given, so every user row is read in the database's own order.
		Cursor uNames = qdb.query(usr, cols, null, null, null, null, null, null);
		userNamesMap.clear();
		userNamesMap.addPlaceholder(-1L);

		if (uNames != null && uNames.moveToFirst()) {
			long userId = 0l;

			int COL_ID = uNames.getColumnIndex("_id");

			final int COL_SURNAME = uNames.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname));
			final int COL_NAME = uNames.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name));

			do {
				userId = uNames.getLong(COL_ID);
				String fullName = uNames.getString(COL_SURNAME) + " " + uNames.getString(COL_NAME);
				userNamesMap.put(userId, fullName);
			} while (uNames.moveToNext());
		}

		if (uNames != null) uNames.close();

		return true;
	}

	/**
	 * Finds users whose phone column equals telno exactly. Returns null for a null or blank
	 * number. Only the first matching row is put in the map, so it holds at most one entry.
	 */
	private HashMap<Long, String> findUsersByTel(String telno) {

		if ((telno == null) || (telno.trim().length() == 0)) return null;

		HashMap<Long, String> foundUserIds = new HashMap<Long, String>();

		String usr = getApplicationContext().getResources().getString(R.string.db_tbl_user);

		String[] cols = { "_id", getApplicationContext().getResources().getString(R.string.tc_user_name), getApplicationContext().getResources().getString(R.string.tc_user_surname) };

		String osr = getApplicationContext().getResources().getString(R.string.tc_user_tel_no) + " = ?";

		String[] selArgs = { telno };

		SQLiteDatabase qdb = rdb.getReadableDatabase();
		Cursor uNames = qdb.query(usr, cols, osr, selArgs, null, null, null, null);

		if (uNames != null && uNames.moveToFirst()) {
			long userId = 0l;

			final int COL_ID = uNames.getColumnIndex("_id");
			final int COL_SURNAME = uNames.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_surname));
			final int COL_NAME = uNames.getColumnIndex(getApplicationContext().getResources().getString(R.string.tc_user_name));

			userId = uNames.getLong(COL_ID);
			String fullName = uNames.getString(COL_SURNAME) + " " + uNames.getString(COL_NAME);
			foundUserIds.put(new Long(userId), fullName);
		}

		if (uNames != null)
			uNames.close();

		return foundUserIds;
	}

	private void hideRepeatRows() {
		findViewById(R.id.repeat_period_label).setVisibility(View.GONE);
		findViewById(R.id.repeat_to_btn_ll).setVisibility(View.GONE);
	}

	/**
	 * Shows the servant's icon and "surname" + "name" (joined without a separator) on the group
	 * button and makes it the current servant. An id that cannot be loaded leaves both the button
	 * and servantId unchanged.
	 */
	private void setServantsButton(long servant_db_id) {
		ContentValues imgContent = ServantDb.loadServant(servant_db_id, context, rdb);

		if (imgContent == null)
			return;

		((Button) context.findViewById(R.id.customer_group_sel_btn)).setBackgroundResource(ServantDb.getServantIconRes(context, imgContent.getAsInteger(context.getString(R.string.tc_servant_const_id))));
		((Button) context.findViewById(R.id.customer_group_sel_btn)).setTextColor(0xffffffff);
		((Button) context.findViewById(R.id.customer_group_sel_btn)).setText(imgContent.getAsString(context.getString(R.string.tc_servant_surname)) + imgContent.getAsString(context.getString(R.string.tc_servant_name)));

		servantId = servant_db_id;
	}

	/**
	 * Maps durationMinutes to a label string and clock icon. Only the listed values match; for
	 * example 90 gives text_rsvDur_1h5, while any other value, such as a 20-minute slot size,
	 * leaves the label and icon as they were.
	 */
	private void updateDurationLabel() {
		int newDrawable = -1;
		int newText = -1;

		switch (durationMinutes) {
			case 5:
				newText = R.string.text_rsvDur_5min;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_5m_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_a_bg);
				break;
			case 10:
				newText = R.string.text_rsvDur_10min;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_10m_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_a_bg);
				break;
			case 15:
				newText = R.string.text_rsvDur_15min;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_15m_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_a_bg);
				break;
			case 30:
				newText = R.string.text_rsvDur_30min;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_30m_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_a_bg);
				break;
			case 45:
				newText = R.string.text_rsvDur_45min;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_45m_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_a_bg);
				break;
			case 60:
				newText = R.string.text_rsvDur_1h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_1h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 90:
				newText = R.string.text_rsvDur_1h5;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_1h5_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 120:
				newText = R.string.text_rsvDur_2h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_2h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 150:
				newText = R.string.text_rsvDur_2h5;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_2h5_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 180:
				newText = R.string.text_rsvDur_3h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_3h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 210:
				newText = R.string.text_rsvDur_3h5;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_3h5_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 240:
				newText = R.string.text_rsvDur_4h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_4h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 270:
				newText = R.string.text_rsvDur_4h5;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_4h5_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 300:
				newText = R.string.text_rsvDur_5h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_5h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 360:
				newText = R.string.text_rsvDur_6h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_6h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 420:
				newText = R.string.text_rsvDur_7h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_7h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 480:
				newText = R.string.text_rsvDur_8h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_8h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 600:
				newText = R.string.text_rsvDur_10h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_10h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
			case 720:
				newText = R.string.text_rsvDur_12h;
				newDrawable = UiHelper.getResourceIdFromAttr(context, R.attr.ic_clock2_12h_drawable);
				UiHelper.getResourceIdFromAttr(context, R.attr.dialog_item_btn_b_bg);
				break;
		}

		if (newText == -1)
			return;

		((TextView) context.findViewById(R.id.rsv_duration_btn)).setText(context.getString(newText));

		if (newDrawable == -1)
			return;

		((ImageView) findViewById(R.id.rsv_duration_btn_ico)).setImageResource(newDrawable);
	}

	/**
	 * Shows the end-date row with the given text; the end date and repeat mode stay clickable
	 * except when a single series member is being edited.
	 */
	private void showRepeatTo(String datepr) {
		((TextView) findViewById(R.id.repeat_to_btn)).setText(datepr);
		findViewById(R.id.repeat_period_label).setVisibility(View.VISIBLE);
		findViewById(R.id.repeat_to_btn_ll).setVisibility(View.VISIBLE);
		findViewById(R.id.repeat_to_btn_ll).setEnabled(seq_flag != R.id.single_only_btn);
		findViewById(R.id.repeat_select_btn_ll).setEnabled(seq_flag != R.id.single_only_btn);
	}

	private void updateReminderIcon() {
		((ImageView) findViewById(R.id.rsv_rmdmins_btn_ico)).setImageResource(ReminderTimeCalc.getClockDrawable(context, rmMin));
	}

	private void updateSmsReminderIcon() {
		((ImageView) findViewById(R.id.rsv_sms_rmdmins_btn_ico)).setImageResource(ReminderTimeCalc.getClockDrawable(context, smsRemMinutes));
	}

	/**
	 * Redraws the date and time buttons and the header from the fields. Seconds are set to zero,
	 * but the year, month and day come from the fields, not from the current date.
	 */
	private void updateDateTimeLabels() {
		final Calendar calDate = Calendar.getInstance();
		calDate.set(Calendar.SECOND, 0);
		calDate.set(Calendar.YEAR, y);
		calDate.set(Calendar.MONTH, m);
		calDate.set(Calendar.DAY_OF_MONTH, d);
		calDate.set(Calendar.HOUR_OF_DAY, h);
		calDate.set(Calendar.MINUTE, minute);

		((Button) findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", calDate, calDate, calDate));
		((Button) findViewById(R.id.time_btn)).setText(DateTimeFormats.formatTimeOfDay(context, calDate.get(Calendar.HOUR_OF_DAY), calDate.get(Calendar.MINUTE)));
		// Once a date or time has changed, the gray in-cache colours from loadAppointment are
		// replaced with white.
		if (dateOrTimeChanged) {
			((Button) findViewById(R.id.date_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));
			((Button) findViewById(R.id.time_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));
			((TextView) findViewById(R.id.hdr_label)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textWhiteColor));
		}

		// the "**" marks stay only while an in-cache appointment is unchanged
		if ((dateOrTimeChanged) || !((TextView) findViewById(R.id.hdr_label)).getText().toString().contains("**")) {
			((TextView) findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatDayOfWeek(getApplicationContext(), calDate) + " - " + DateTimeFormats.formatFullDate(getApplicationContext(), calDate) + " - " + DateTimeFormats.formatShortDate(getApplicationContext(), calDate));
		} else {
			((TextView) findViewById(R.id.hdr_label)).setText("** " + DateTimeFormats.formatDayOfWeek(getApplicationContext(), calDate) + " - " + DateTimeFormats.formatFullDate(getApplicationContext(), calDate) + " - " + DateTimeFormats.formatShortDate(getApplicationContext(), calDate) + " **");
		}
	}

	/**
	 * Builds the current appointment, including its series fields, and asks AppointmentScheduler
	 * only to check collisions (ONLY_CHECK_COLLISIONS). The "v" result then enables or dims OK. A
	 * null repeatUntilDate is first set to now, because the end time is read unconditionally.
	 */
	private void saveAppointmentDraft() {
		ContentValues appointment = new ContentValues();
		appointment.put("_id", appointmentId);
		appointment.put(getString(R.string.tc_appointment_year), y);
		appointment.put(getString(R.string.tc_appointment_month), m);
		appointment.put(getString(R.string.tc_appointment_day), d);
		appointment.put(getString(R.string.tc_appointment_hour), h);
		appointment.put(getString(R.string.tc_appointment_minute), minute);
		appointment.put(getString(R.string.tc_appointment_state), state);
		appointment.put(getString(R.string.tc_appointment_duration), durationMinutes);
		appointment.put(getString(R.string.tc_appointment_servant_id), servantId);
		appointment.put(getString(R.string.tc_appointment_repeat_mode), repeat_mode);
		appointment.put(getString(R.string.tc_appointment_seq_id), seq_id);

		if (repeatUntilDate == null) {
			final Date date = new Date();
			repeatUntilDate = date;
		}
		appointment.put(getString(R.string.tc_appointment_seq_to_date), repeatUntilDate.getTime());

		ContentValues values = AppointmentScheduler.checkAndInsertAppointment(context, rdb, appointment, getResources().getInteger(R.integer.ONLY_CHECK_COLLISIONS));
		boolean collision = values.getAsInteger("v") == context.getResources().getInteger(R.integer.COLLISION_DETECTED);

		if (collision) {
			findViewById(R.id.ok_btn).setEnabled(false);
			findViewById(R.id.ok_btn).setAlpha(0.8F);
		} else {
			findViewById(R.id.ok_btn).setEnabled(true);
			findViewById(R.id.ok_btn).setAlpha(1.0F);
		}

		// Also hides the progress overlay, since this runs on return from pickers that showed it.
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
	}

	/**
	 * A new appointment keeps its elapsed-time counter in the row with _id 0. That row is inserted
	 * only when getAppointmentValues finds nothing, and rtc_row_id then takes the id returned by
	 * the insert. Otherwise rtc_row_id stays 0.
	 */
	private void initRtcRow() {
		rtc_row_id = 0;
		ContentValues rtcValues = AppointmentDao.getAppointmentValues(0L, context, rdb);

		if ((rtcValues == null) || (rtcValues.size() == 0)) {
			if (rtcValues == null) rtcValues = new ContentValues();
			rtcValues.clear();
			rtcValues.put("_id", 0);

			rtc_row_id = AppointmentDao.insertAppointment(rtcValues, context, rdb);
		}
	}

	/**
	 * For a new appointment only, zeroes the counter start time and duration on the counter row.
	 * makeInsert copies those values into the payload before calling this, and onDestroy and
	 * repeat changes call it too.
	 */
	private void saveRtcState() {
		if (appointmentId >= 0)
			return;

		ContentValues newValues = new ContentValues();
		newValues.put(getString(R.string.tc_rsv_rtc_start_ts), 0);
		newValues.put(getString(R.string.tc_rsv_rtc_duration_ms), 0);

		AppointmentDao.updateAppointment(rtc_row_id, newValues, context, rdb);
	}

	/**
	 * Handles both Cancel and OK. Cancel returns RESULT_CANCELED with -1 ids. Without a servant it
	 * returns false and stays open. For a disabled servant it shows a message and returns true
	 * while staying open. With any reminder set it needs the battery-optimisation exemption and
	 * returns false until granted. A collision returns true with the form open. Every successful
	 * save sets RESULT_OK and finishes.
	 */
	public boolean saveOrCancel(View view) {
		Intent intent = new Intent();

		if (view.getId() == R.id.cancel_btn) {
			intent.putExtra("appointment_db_id", -1l);
			intent.putExtra("user_id", -1l);
			setResult(RESULT_CANCELED, intent);
			AddAppointmentActivity.this.finish();

			return true;
		}

		if (servantId == -1) {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
			return false;
		}

		ContentValues servantDetails = ServantDb.loadServant(servantId, context, rdb);
		boolean activeStatus = true;
		// A servant that cannot be loaded is treated the same as one whose available column is 0.
		if ((servantDetails == null) || (servantDetails.getAsInteger(getString(R.string.tc_servant_available)) == 0)) {
			activeStatus = false;
		}

		if (!activeStatus) {

			UiHelper.showTemporaryMessage(context, getString(R.string.text_SelectedGroupIsDisabled));

			RelativeLayout v = (RelativeLayout) findViewById(R.id.running_circle_progress_rl);
			v.setVisibility(View.GONE);

			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
			return true;
		}

		// Only when both reminders are -1 is the battery check skipped. The hint's callback asks
		// for the exemption, and the save is not retried; the user must press OK again.
		if ((rmMin != -1) || (smsRemMinutes != -1)) {
			final BatteryOptimizationHelper optimiser = new BatteryOptimizationHelper();
			if (!optimiser.isIgnoringBatteryOptimizations(context)) {
				UiHelper.showUsageHint(context, context.getString(R.string.text_batteryOptimiserOFFrequired), null, new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						optimiser.requestIgnoreBatteryOptimizations(context);
						return false;
					}
				});

				try {
					findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
				} catch (Exception e) {
				}

				return false;
			}
		}

		// A duration below five minutes, including the unset -1, becomes the configured slot size;
		// with a 15-minute slot, -1 is saved as 15.
		if (durationMinutes < 5) durationMinutes = AppConfig.getAsInteger(context.getString(R.string.app_cfg_param_time_slot_size));

		ContentValues payload = new ContentValues();

		String text = ((EditText) findViewById(R.id.title_edit)).getText().toString();
		if (text == null)
			text = "";
		payload.put(context.getString(R.string.tc_appointment_title), text.trim());

		text = ((EditText) findViewById(R.id.appt_note)).getText().toString();
		if (text == null)
			text = "";
		payload.put(context.getString(R.string.tc_appointment_note), text.trim());

		text = ((EditText) findViewById(R.id.progress_edit)).getText().toString();
		if (text == null)
			text = "";
		payload.put(getResources().getString(R.string.tc_rsv_progress_note), text.trim());

		// An empty string is saved when the list is null, so the persons column is never written
		// as null.
		if (personsIdList == null) personsIdList = "";
		payload.put(getResources().getString(R.string.tc_rsv_persons_list), personsIdList);
		// A null servicesList means the column was never loaded or chosen, so it is left out and
		// an update keeps the stored value.
		if (servicesList != null) payload.put(getResources().getString(R.string.tc_rsv_srvcs), servicesList);

		payload.put(context.getString(R.string.tc_appointment_state), state);
		payload.put(context.getString(R.string.tc_appointment_year), y);
		payload.put(context.getString(R.string.tc_appointment_month), m);
		payload.put(context.getString(R.string.tc_appointment_day), d);
		payload.put(context.getString(R.string.tc_appointment_hour), h);
		payload.put(context.getString(R.string.tc_appointment_minute), minute);
		payload.put(context.getString(R.string.tc_appointment_duration), durationMinutes);
		payload.put(context.getString(R.string.tc_appointment_servant_id), servantId);
		payload.put(context.getString(R.string.tc_reminder_mode), rmMin);
		payload.put(context.getString(R.string.tc_sms_reminder_mode), smsRemMinutes);
		payload.put(context.getString(R.string.tc_appointment_repeat_mode), repeat_mode);
		payload.put(context.getString(R.string.tc_appointment_seq_id), seq_id);
		payload.put(context.getString(R.string.tc_appointment_individual_in_seq), individualInSeq);
		// -1 is stored as the series end when no date was ever set.
		if (repeatUntilDate != null) {
			payload.put(context.getString(R.string.tc_appointment_seq_to_date), repeatUntilDate.getTime());
		} else {
			payload.put(context.getString(R.string.tc_appointment_seq_to_date), -1);
		}

		payload.put(getResources().getString(R.string.tc_rsv_loc_lat), gpsLat);
		payload.put(getResources().getString(R.string.tc_rsv_loc_lng), gpsLng);

		// makeInsert: insert a single row; insertSequence: store through the scheduler;
		// modify: update the existing row; dropSequence: delete the existing row
		boolean makeInsert = false;
		boolean insertSequence = false;
		boolean modify = false;
		boolean dropSequence = false;

		// A new appointment is always saved as APPOINTMENT_STATE_OK; a repeating one goes through
		// the scheduler, a single one is inserted directly.
		if (appointmentId == -1) {
			payload.put(context.getString(R.string.tc_appointment_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));

			if (repeat_mode != context.getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
				insertSequence = true;
			} else {
				makeInsert = true;
			}
		}

		// For an in-cache appointment whose date or time changed: a repeating series member with
		// individualInSeq 0 has its row dropped and the series inserted again; one with
		// individualInSeq 1, or a non-repeating appointment, is updated with state OK. A repeating
		// one with seq_id -1 sets no flag, so nothing is written for it. Without a change the row
		// is updated and keeps its in-cache state.
		if (appointmentId > -1) {
			if (state == context.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE)) {
				if (dateOrTimeChanged) {
					if (repeat_mode != context.getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
						if ((seq_id > -1) && (individualInSeq == 0)) {
							dropSequence = true;
							insertSequence = true;
						} else if ((seq_id > -1) && (individualInSeq == 1)) {
							payload.put(getString(R.string.tc_appointment_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
							modify = true;
						}
					} else {
						payload.put(getString(R.string.tc_appointment_state), getResources().getInteger(R.integer.APPOINTMENT_STATE_OK));
						modify = true;
					}
				} else {
					modify = true;
				}
			} else {
				// Stored and not in cache. Editing the whole series reinserts it through the
				// scheduler; a single member or non-repeating appointment is updated.
				if (seq_flag == R.id.whole_seq_btn) {
					insertSequence = true;
				} else if ((seq_flag == R.id.single_only_btn) || (repeat_mode == context.getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID))) {
					modify = true;
				}

				// Switching to a repeating mode turns the row into a series, with the row's own id
				// as seq_id when it had none. For example, row 42 switched to weekly gets seq_id
				// 42, the series is inserted and row 42 is then deleted.
				if ((originalRepeatMode != repeat_mode) && (repeat_mode != context.getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID))) {
					if (seq_id == -1) {
						seq_id = appointmentId;
					}
					payload.put(context.getString(R.string.tc_appointment_seq_id), seq_id);
					dropSequence = true;
					insertSequence = true;
				}
			}
		}

		// Copies the elapsed-time values collected on the counter row into the new appointment,
		// then zeroes the counter row so the next new appointment starts from zero.
		if (makeInsert) {
			ContentValues rtcValues = AppointmentDao.getAppointmentValues(rtc_row_id, context, rdb);

			if ((rtcValues != null) && (rtcValues.size() > 0)) {
				payload.put(getString(R.string.tc_rsv_rtc_start_ts), rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_start_ts)));
				payload.put(getString(R.string.tc_rsv_rtc_duration_ms), rtcValues.getAsLong(getString(R.string.tc_rsv_rtc_duration_ms)));
				saveRtcState();
			}

			// Collision check for a single new appointment; on a collision OK is dimmed and the
			// method returns true, leaving the form open and nothing saved.
			final boolean collision = AppointmentScheduler.hasCollision(context, rdb, payload.getAsInteger(getString(R.string.tc_appointment_year)), payload.getAsInteger(getString(R.string.tc_appointment_month)), payload.getAsInteger(getString(R.string.tc_appointment_day)), payload.getAsInteger(getString(R.string.tc_appointment_hour)), payload.getAsInteger(getString(R.string.tc_appointment_minute)), payload.getAsInteger(getString(R.string.tc_appointment_duration)), payload.getAsLong(getString(R.string.tc_appointment_servant_id)), appointmentId, payload.getAsInteger(getString(R.string.tc_appointment_repeat_mode)), payload.getAsLong(getString(R.string.tc_appointment_seq_id)));
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

			if (collision) {
				findViewById(R.id.ok_btn).setEnabled(false);
				findViewById(R.id.ok_btn).setAlpha(0.8F);

				return true;
			} else {
				findViewById(R.id.ok_btn).setEnabled(true);
				findViewById(R.id.ok_btn).setAlpha(1.0F);
			}

			ReminderService.dispatchAction(getApplicationContext(), "RM", "");

			// the automatic "created" SMS (ReservationSmsSender checks its settings and gates)
			ReservationSmsSender.sendSmsForReservation(AppointmentDao.insertAppointment(payload, context, rdb), 1, context, rdb);
			// Records the time of this change for calendar sync with mode 2; the
			// stored-appointment path below does the same only when something changed.
			new WebCalSyncState().setLastDataUpdate(context, System.currentTimeMillis(), 2);
		}

		if (modify) {
			final boolean collision = AppointmentScheduler.hasCollision(context, rdb, payload.getAsInteger(getString(R.string.tc_appointment_year)), payload.getAsInteger(getString(R.string.tc_appointment_month)), payload.getAsInteger(getString(R.string.tc_appointment_day)), payload.getAsInteger(getString(R.string.tc_appointment_hour)), payload.getAsInteger(getString(R.string.tc_appointment_minute)), payload.getAsInteger(getString(R.string.tc_appointment_duration)), payload.getAsLong(getString(R.string.tc_appointment_servant_id)), appointmentId, payload.getAsInteger(getString(R.string.tc_appointment_repeat_mode)), payload.getAsLong(getString(R.string.tc_appointment_seq_id)));

			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

			if (collision) {
				findViewById(R.id.ok_btn).setEnabled(false);
				findViewById(R.id.ok_btn).setAlpha(0.8F);

				return true;
			} else {
				findViewById(R.id.ok_btn).setEnabled(true);
				findViewById(R.id.ok_btn).setAlpha(1.0F);
			}

			// "RM" is dispatched to ReminderService before the row changes, and "ST" is dispatched
			// after all writes.
			ReminderService.dispatchAction(getApplicationContext(), "RM", "");

			AppointmentDao.updateAppointment(appointmentId, payload, context, rdb);
		}

		// Two passes on the same payload: the first, with _id set to appointmentId, only checks
		// collisions; the second, with _id removed, performs the database action through the
		// scheduler.
		if (insertSequence) {
			payload.put("_id", appointmentId);
			ContentValues values = AppointmentScheduler.checkAndInsertAppointment(context, rdb, payload, getResources().getInteger(R.integer.ONLY_CHECK_COLLISIONS));
			payload.remove("_id");

			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

			if (values.getAsInteger("v") == context.getResources().getInteger(R.integer.COLLISION_DETECTED)) {
				findViewById(R.id.ok_btn).setEnabled(false);
				findViewById(R.id.ok_btn).setAlpha(0.8F);
				return true;
			} else {
				findViewById(R.id.ok_btn).setEnabled(true);
				findViewById(R.id.ok_btn).setAlpha(1.0F);
			}

			ReminderService.dispatchAction(getApplicationContext(), "RM", "");

			AppointmentScheduler.checkAndInsertAppointment(context, rdb, payload, getResources().getInteger(R.integer.DO_DB_ACTION));
		}

		// Runs after the series insert, so when both flags are set the old row is deleted only
		// once the new rows exist.
		if (dropSequence) {
			ReminderService.dispatchAction(getApplicationContext(), "RM", "");
			AppointmentDao.deleteAppointment(appointmentId, context, rdb);
		}

		ReminderService.dispatchAction(getApplicationContext(), "ST", "");

		// A null baseline counts as unchanged. When nothing compared has changed, the sync
		// timestamp is left alone. A new appointment saved as a series arrives with appointmentId
		// -1 and so does not touch the timestamp here.
		if (appointmentId >= 0) {
			final boolean unchanged = (origY == null || origY.intValue() == y)
					&& (origHh == null || origHh.intValue() == m)
					&& (origM == null || origM.intValue() == d)
					&& (origD == null || origD.intValue() == h)
					&& (origMin == null || origMin.intValue() == minute)
					&& (originalStartTime == null || originalStartTime.intValue() == durationMinutes)
					&& (originalServantId == null || originalServantId.longValue() == servantId)
					&& (origInCache == null || origInCache.booleanValue() == inCache);
			if (unchanged) {
				setResult(RESULT_OK);
				AddAppointmentActivity.this.finish();
				return true;
			}
			new WebCalSyncState().setLastDataUpdate(context, System.currentTimeMillis(), 2);
		}

		setResult(RESULT_OK);
		AddAppointmentActivity.this.finish();

		return true;
	}

	/**
	 * The progress overlay is hidden for every result, including cancelled ones, before the result
	 * code is checked. The request codes are tested one after another, and the branches that
	 * return end the method early.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		} catch (Exception e) {
		}

		if (resultCode != RESULT_OK)
			return;

		// Date picker result, started with code 13926 from the date button. It needs all three
		// parts and a year from 1971 to 2100, and "svi" must echo R.id.date_btn. A date equal to
		// the picker's fy, fm and fd extras is not counted as a change.
		if (requestCode == 13926) {
			if ((data.getIntExtra("to_year", -1) == -1) || (data.getIntExtra("to_month", -1) == -1) || (data.getIntExtra("to_day", -1) == -1)) return;
			if ((data.getIntExtra("to_year", -1) < 1971) || (data.getIntExtra("to_year", -1) > 2100)) return;

			if (data.getIntExtra("svi", -1) == R.id.date_btn) {

				y = data.getIntExtra("to_year", -1);
				m = data.getIntExtra("to_month", -1);
				d = data.getIntExtra("to_day", -1);

				final boolean areEqual = ((y == data.getIntExtra("fy", -1)) && (m == data.getIntExtra("fm", -1)) && (d == data.getIntExtra("fd", -1)));
				if (!areEqual) {
					dateOrTimeChanged = true;
					updateDateTimeLabels();
					saveAppointmentDraft();
				}

				if (repeatUntilDate == null) {
					final Date date = new Date();
					repeatUntilDate = date;
				}
			}
		}

		// Time picker result, started with code 12763. The hour and minute are taken only when
		// "svi" echoes R.id.time_btn, and a time equal to fh and fm is not counted as a change.
		if (requestCode == 12763) {
			if ((data.getIntExtra("h", -1) == -1) || (data.getIntExtra("m", -1) == -1))
				return;

			if (data.getIntExtra("svi", -1) == R.id.time_btn) {
				h = data.getIntExtra("h", -1);
				minute = data.getIntExtra("m", -1);

				final boolean areEqual = (h == data.getIntExtra("fh", -1)) && (minute == data.getIntExtra("fm", -1));

				if (!areEqual) {
					dateOrTimeChanged = true;
					updateDateTimeLabels();
					saveAppointmentDraft();
				}

				if (repeatUntilDate == null) {
					final Date date = new Date();
					repeatUntilDate = date;
				}
			}
		}

		// Returned from CreateUserActivity. An id of -1 closes this form as well. Otherwise the id
		// is appended once; for example "3" with user 8 becomes "3,8", and an empty list becomes
		// "8".
		if (requestCode == getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID)) {
			loadUserNames();
			selectedCustomerId = data.getLongExtra("user_db_id", -1);

			if (selectedCustomerId == -1) {
				AddAppointmentActivity.this.finish();
			} else {
				if (!(AppointmentDao.parseIdList(personsIdList).contains(selectedCustomerId))) {
					if (personsIdList.length() == 0) {
						personsIdList = "" + selectedCustomerId;
					} else {
						personsIdList = personsIdList + "," + selectedCustomerId;
					}
				}

				// The rows are rebuilt on a later main-loop pass, after the filter text is
				// cleared; clearing it also resets selectedCustomerId through the text watcher.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						selectedCustomerId = -1;
						cu_filter_edit.setText("");
						loadPersons(personsIdList);
					}
				});
			}
		}

		// A servant id from the edit screen is taken only when none was chosen; the button is
		// redrawn either way.
		if (requestCode == getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID)) {
			if (servantId == -1) {
				servantId = data.getLongExtra("servant_db_id", -1);
			}

			setServantsButton(servantId);
			return;
		}

		// Result of the multi-select picker: "iss" replaces the whole participant list, an empty
		// string included.
		if (requestCode == context.getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID)) {
			if (!data.hasExtra("iss")) {
				return;
			}
			if (!data.getStringExtra("iss").isEmpty()) {

				ArrayList<Long> idL = AppointmentDao.parseIdList(data.getStringExtra("iss"));

				for (int ix = 0; ix < idL.size(); ix++) {
					if (idL.get(ix) == -1)
						idL.remove(ix);
				}
			}

			personsIdList = data.getStringExtra("iss");
			// The result can arrive after onStart has listed the old participants.
			loadPersons(personsIdList);
		}

		// The services picker returns the new list under "svi", replacing the old one, possibly
		// with null when the extra is absent.
		if (requestCode == servicesRequestCode) servicesList = data.getStringExtra("svi");

		// Series end date from the picker, set at 01:00. A date equal to the appointment's own day
		// is ignored; any other date is shown, stored and rechecked for collisions.
		if (requestCode == repeatUntilRequestCode) {
			if (!data.hasExtra("to_year"))
				return;
			if (!data.hasExtra("to_month"))
				return;
			if (!data.hasExtra("to_day"))
				return;

			final boolean areEqual = (y == data.getIntExtra("to_year", -1)) && (m == data.getIntExtra("to_month", -1)) && (d == data.getIntExtra("to_day", -1));
			if (!areEqual) {

				final Calendar calDate = Calendar.getInstance();
				calDate.set(Calendar.YEAR, data.getExtras().getInt("to_year"));
				calDate.set(Calendar.MONTH, data.getExtras().getInt("to_month"));
				calDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("to_day"));
				calDate.set(Calendar.HOUR_OF_DAY, 1);
				((TextView) findViewById(R.id.repeat_to_btn)).setText(DateTimeFormats.formatFullDate(context, calDate));
				repeatUntilDate = calDate.getTime();

				dateOrTimeChanged = true;
				updateDateTimeLabels();
				saveAppointmentDraft();
			}
		}

		// Returned from the customer list opened by addPerson; "pid" is the chosen user, added to
		// the participants once, and -1 means nothing was chosen.
		if (requestCode == context.getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID)) {
			loadUserNames();
			if (data != null && data.hasExtra("pid")) {
				if (data.getLongExtra("pid", -1) == -1)
					return;

				final long selUserId = data.getLongExtra("pid", -1);

				if (!(AppointmentDao.parseIdList(personsIdList).contains(selUserId))) {
					if (personsIdList.length() == 0) {
						personsIdList = "" + selUserId;
					} else {
						personsIdList = personsIdList + "," + selUserId;
					}
				}

				new Handler().post(new Runnable() {
					@Override
					public void run() {
						selectedCustomerId = -1;
						cu_filter_edit.setText("");
						loadPersons(personsIdList);
					}
				});
			}
		}
	}

	/**
	 * Confirms through deleteCallback, which does nothing unless the OK button of the dialog was
	 * pressed.
	 */
	OnClickListener deleteReservationImgBtnOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ConfirmDeleteDialog.showConfirmDialog(v, "", deleteCallback, false);
		}
	};

	/**
	 * With no selected user and an empty name field, opens the customer list in pick mode ("ppm").
	 * Otherwise opens CreateUserActivity to edit the selected user, or with id -1 to create one,
	 * prefilled with the typed name.
	 */
	OnClickListener addPerson = new OnClickListener() {

		@Override
		public void onClick(View v) {

			String nm = cu_filter_edit.getText().toString();
			if (nm == null) nm = "";

			Intent intent;
			if ((selectedCustomerId == -1) && (nm.isEmpty())) {
				intent = new Intent(getApplicationContext(), CustomersActivity.class);
				intent.putExtra("ppm", true);
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.APP_CUSTOMERS_ACTIVITY_ID));
				return;
			}

			intent = new Intent(getApplicationContext(), CreateUserActivity.class);

			intent.putExtra("user_db_id", selectedCustomerId);

			intent.putExtra(context.getString(R.string.tc_user_name), cu_filter_edit.getText().toString().trim());

			startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
		}
	};

	OnClickListener setServantId = new OnClickListener() {
		@Override
		public void onClick(View v) {
			GroupSelectDialog.showGroupSelectDialog(context, rdb, servantCallback);
		}
	};

	/**
	 * Gives the repeat dialog the week of month, the weekday name and the day number of the
	 * current date, which it needs for the two monthly options.
	 */
	OnClickListener repeatSelSetMode = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Calendar calRm = Calendar.getInstance();
			calRm.set(Calendar.YEAR, y);
			calRm.set(Calendar.MONTH, m);
			calRm.set(Calendar.DAY_OF_MONTH, d);
			calRm.set(Calendar.HOUR_OF_DAY, 1);

			RepeatModeDialog.showRepeatDialog(v, "repeat", calRm.get(Calendar.WEEK_OF_MONTH), String.format(Locale.getDefault(), "%tA", calRm), d, repeatCallback);
		}
	};

	/**
	 * Order matters here: the database, the sentinels and the reset location preferences must be
	 * set before onStart loads the row or applies defaults.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		UiHelper.applyThemeFromPrefs(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_appointment_layout);

		// The banner is loaded only when no purchase is required; otherwise it is hidden and
		// adView stays null, which the lifecycle methods check.
		if (!AdPolicy.isPurchaseRequired(context)) {
			AdConsentManager adRequestBuilder = new AdConsentManager();
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequestBuilder.buildAdRequest(context));
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		rdb = new ReservationDb(context);
		personsIdList = "-1";

		// Resets the location in both the fields and shared preferences to -1, so loadAppointment
		// will take the row's coordinates and onResume shows no location for a new form.
		gpsLat = -1;
		gpsLng = -1;

		SharedPreferences.Editor gpsloc_prefs = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0).edit();
		gpsloc_prefs.putFloat(getString(R.string.appShPref_retValGpsLat), (float) -1);
		gpsloc_prefs.putFloat(getString(R.string.appShPref_retValGpsLng), (float) -1);
		gpsloc_prefs.commit();

		tableName = getApplicationContext().getResources().getString(R.string.db_tbl_appointment);

		selectedCustomerId = -1;
		skipCustomerPick = -1;
		appointmentId = getIntent().getLongExtra("appointment_db_id", -1l);

		Intent iOne = getIntent();
		appointmentId = getIntent().getLongExtra("appointment_db_id", -1l);
		y = iOne.getIntExtra("year", -1);
		m = iOne.getIntExtra("month", -1);
		d = iOne.getIntExtra("day", -1);
		h = iOne.getIntExtra("hour", -1);
		minute = iOne.getIntExtra("minute", -1);
		seq_flag = iOne.getIntExtra("mode", -1);

		state = -1;

		dateOrTimeChanged = false;
		inCache = false;

		// If any date or time part is missing, the current date and time are used with the minute
		// rounded down to the slot size; for example, with 15-minute slots, 10:38 becomes 10:30.
		if ((h == -1) || (minute == -1) || (d == -1) || (m == -1) || (y == -1)) {
			int slotSize = Integer.parseInt(SettingsStore.getConfigValue(context, context.getString(R.string.app_cfg_param_time_slot_size)));

			y = Calendar.getInstance().get(Calendar.YEAR);
			m = Calendar.getInstance().get(Calendar.MONTH);
			d = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			minute = Calendar.getInstance().get(Calendar.MINUTE) / slotSize * slotSize;
		}

		sett = new SettingsStore(getApplicationContext());

		AppConfig = SettingsStore.readConfigValues(getApplicationContext());

		// A new appointment has nothing to delete, so the delete button is hidden.
		if (appointmentId == -1) {
			findViewById(R.id.delete_btn).setVisibility(View.GONE);
		} else {
			findViewById(R.id.delete_btn).setOnClickListener(deleteReservationImgBtnOnClick);
		}

		OnClickListener changeDateButtonOnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The picker gets the current date and must return R.id.date_btn under "svi",
				// which onActivityResult checks.
				Intent intent = new Intent(AddAppointmentActivity.this.getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.date_btn);
				intent.putExtra("y", y);
				intent.putExtra("m", m);
				intent.putExtra("d", d);

				startActivityForResult(intent, 13926);
			}
		};

		OnClickListener changeTimeButtonOnClick = new OnClickListener() {
			@Override
			public void onClick(View v) {

				Integer.parseInt(SettingsStore.getConfigValue(context, context.getString(R.string.app_cfg_param_time_slot_size)));

				// The picker gets the current hour and minute and must return R.id.time_btn under
				// "svi"; "mg" is passed as 5 and "tt" empty.
				Intent intent = new Intent(AddAppointmentActivity.this.getApplicationContext(), TimePickerDlgAct.class);
				intent.putExtra("h", h);
				intent.putExtra("m", minute);
				intent.putExtra("mg", 5);
				intent.putExtra("svi", R.id.time_btn);
				intent.putExtra("tt", "");

				startActivityForResult(intent, 12763);
			}
		};

		findViewById(R.id.date_btn).setOnClickListener(changeDateButtonOnClick);
		findViewById(R.id.time_btn).setOnClickListener(changeTimeButtonOnClick);

		title_edit = ((EditText) findViewById(R.id.title_edit));
		note_edit = ((EditText) findViewById(R.id.appt_note));
		cu_filter_edit = (AutoCompleteTextView) this.findViewById(R.id.cu_filter_edit);
		cu_filter_edit.setHint(getString(R.string.text_entername_or_click_btn));

		findViewById(R.id.add_cu_iv).setOnClickListener(addPerson);
		// A long press picks several participants at once in SelPersonsAct ("idss" in, "iss" back).
		findViewById(R.id.add_cu_iv).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), SelPersonsAct.class).putExtra("idss", personsIdList), getResources().getInteger(R.integer.SELEVENTPARTICIPANTS_ACT_ID));
				return true;
			}
		});

		findViewById(R.id.customer_group_sel_btn).setOnClickListener(setServantId);
		findViewById(R.id.edit_cu_group_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
				intent.putExtra("servant_id", servantId);
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.EDIT_SERVANT_ACTIVITY_ID));
			}
		});

		findViewById(R.id.rsv_duration_btn_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ItemListDialog.showItemListDialog(context, context.getString(R.string.text_reserv_duration), ItemListDialog.SECTION_DURATION_AUTO, durationCallback);
			}
		});

		// The services column: the picker gets the current list and returns the new one, both under "svi".
		findViewById(R.id.rsv_srvcs_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(context, ServiceSelectAct.class).putExtra("svi", servicesList == null ? "" : servicesList), servicesRequestCode);
			}
		});

		findViewById(R.id.repeat_select_btn_ll).setOnClickListener(repeatSelSetMode);

		// The picker opens on the current series end, or on today when none is set yet, and
		// reports back with repeatUntilRequestCode.
		findViewById(R.id.repeat_to_btn_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Calendar calendar = Calendar.getInstance();

				if (repeatUntilDate == null) {
					repeatUntilDate = calendar.getTime();
				}
				calendar.setTimeInMillis(repeatUntilDate.getTime());

				Intent intent = new Intent(AddAppointmentActivity.this.getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.repeat_to_btn_ll);
				intent.putExtra("y", calendar.get(Calendar.YEAR));
				intent.putExtra("m", calendar.get(Calendar.MONTH));
				intent.putExtra("d", calendar.get(Calendar.DAY_OF_MONTH));

				startActivityForResult(intent, repeatUntilRequestCode);
			}
		});

		// The reminder dialog offers these option ids; the chosen minutes and label come back
		// through reminderCallback.
		findViewById(R.id.rsv_rmdmins_btn_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ReminderTimeCalc.showReminderDialog(context, context.getString(R.string.text_Remind), R.layout.sel_rmd_dlg,
						new int[] { R.id.btn_normd, R.id.rmd_5m, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 },
						reminderCallback);
			}
		});

		findViewById(R.id.rsv_sms_rmdmins_btn_ll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Does nothing on a device without SMS. When the SMS service is missing, a dialog
				// about it is posted; otherwise the SMS reminder options (without the 5-minute
				// one) are shown.
				if (!PhoneCallReceiver.isSmsCapable(context)) return;

				if (!ReminderService.isSmsServiceInstalled(context)) {
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							ReminderService.showSmsLibRequiredDialog(context);
						}
					});
				} else {
					ReminderTimeCalc.showReminderDialog(context, context.getString(R.string.text_SmsRemind), R.layout.sel_sms_rmd_dlg,
							new int[] { R.id.btn_normd, R.id.rmd_15m, R.id.rmd_30m, R.id.rmd_1h, R.id.rmd_2h, R.id.rmd_4h, R.id.rmd_1d8, R.id.rmd_1d11, R.id.rmd_1d16, R.id.rmd_1d19 },
							smsReminderCallback);
				}
			}
		});

		// A new appointment starts with the configured default reminders; a missing or non-numeric
		// setting leaves -1.
		if (appointmentId == -1) {

			rmMin = -1;
			try {
				rmMin = Integer.parseInt(SettingsStore.getConfigValue(context, getString(R.string.appCfg_defaultRsvRmd)));
			} catch (Exception e) {
			}

			((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(context, rmMin));

			updateReminderIcon();

			smsRemMinutes = -1;
			try {
				smsRemMinutes = Integer.parseInt(SettingsStore.getConfigValue(context, getString(R.string.appCfg_defaultRsvSmsRmd)));
			} catch (Exception e) {
			}

			((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(context, smsRemMinutes));

			updateSmsReminderIcon();
		}

		// The SMS reminder row is hidden when the device cannot send SMS or useGsm is "N".
		if (!PhoneCallReceiver.isSmsCapable(context) || AppConfig.getAsString(context.getString(R.string.app_cfg_param_useGsm)).trim().equals("N")) {
			findViewById(R.id.rsv_sms_rmd_lbl).setVisibility(View.GONE);
			findViewById(R.id.rsv_sms_rmdmins_btn_ll).setVisibility(View.GONE);
		}

		// The separator and timestamp icons append text to the note, and the second pair appends
		// to the progress note; the timestamp uses the device's date and time formats.
		findViewById(R.id.ico_hrsep).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.appt_note)).append("\n------\n");
			}
		});

		findViewById(R.id.ico_dt).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

				((EditText) findViewById(R.id.appt_note)).append(" * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
			}
		});

		findViewById(R.id.ico_hrsep2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.progress_edit)).append("\n------\n");
			}
		});

		findViewById(R.id.ico_dt2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context.getApplicationContext());
				java.text.DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context.getApplicationContext());

				((EditText) findViewById(R.id.progress_edit)).append(" * " + dateFormat.format(new Date()) + " " + timeFormat.format(new Date()) + " *  ");
			}
		});

		// Opens the map with the current coordinates and text; the chosen location comes back
		// through shared preferences, which onResume reads.
		findViewById(R.id.location_iv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout v1 = (RelativeLayout) findViewById(R.id.running_circle_progress_rl);
				v1.setVisibility(View.VISIBLE);

				Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
				intent.putExtra("l4", 0);
				intent.putExtra("lat", gpsLat);
				intent.putExtra("lng", gpsLng);
				intent.putExtra("ee", 123);
				intent.putExtra("lt", gpsText);

				startActivityForResult(intent, locationRequestCode);
			}
		});

		findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);

		// The progress overlay is shown first and saveOrCancel runs 20 ms later, so the overlay
		// can be drawn before the save work blocks the main thread.
		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);

				// short delay so the progress indicator is drawn before saving
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							saveOrCancel(view);
						} catch (Exception e) {
						}
					}
				}, 20);
			}
		});

		// Cancel calls saveOrCancel directly; that method finishes at once for the cancel button.
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				saveOrCancel(view);
			}
		});
	}

	/**
	 * Stops the counter and, for a new appointment, zeroes the shared counter row so an unsaved
	 * form leaves no elapsed time behind.
	 */
	@Override
	protected void onDestroy() {
		if (mTimer != null)
			mTimer.stopTimer();
		if (appointmentId == -1)
			saveRtcState();
		if (adView != null) {
			adView.destroy();
		}
		// rdb is closed last, after saveRtcState has used it.
		if (rdb != null)
			rdb.close();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * If the permission result reports granted, the last tapped participant row is clicked again,
	 * reopening its contact dialog.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		int hasWriteContactsPermission = PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults);

		if (hasWriteContactsPermission == PackageManager.PERMISSION_GRANTED) {
			if (lastClickedRow != null) {
				lastClickedRow.performClick();
				lastClickedRow = null;
			}
		}
	}

	/**
	 * Runs after onStart and after returning from the map. It takes the location from shared
	 * preferences, so the values written by loadAppointment or the map screen win over the fields.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		SharedPreferences previousValues = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), 0);
		gpsLat = previousValues.getFloat(getString(R.string.appShPref_retValGpsLat), -1f);
		gpsLng = previousValues.getFloat(getString(R.string.appShPref_retValGpsLng), -1f);
		if ((gpsLat == -1) && (gpsLng == -1)) {
			((ImageView) findViewById(R.id.location_iv)).setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.formBtnMapLocOFFico));
		} else {
			((ImageView) findViewById(R.id.location_iv)).setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.formBtnMapLocONico));
		}
	}

	/**
	 * Runs whenever the form becomes visible again, including after each picker or child activity.
	 * It reloads config and names, and it reloads the row or applies defaults, relying on the
	 * sentinel checks to keep form edits.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Resources res = getApplicationContext().getResources();
		AppConfig = SettingsStore.readConfigValues(getApplicationContext());
		setTitle(res.getString(R.string.text_act_title_new_appointment));

		loadUserNames();

		// The name field autocompletes only when at least one user exists; otherwise it gets no
		// adapter and no listeners.
		if (!userNamesMap.isEmpty()) {
			userNames = new String[userNamesMap.size()];

			int i = 0;
			for (String name : userNamesMap.values()) {
				userNames[i] = name.trim();
				i++;
			}

			cu_filter_edit = (AutoCompleteTextView) this.findViewById(R.id.cu_filter_edit);
			suggestAdapter = new SuggestionAdapter(this, android.R.layout.simple_dropdown_item_1line, userNames, userNamesMap);
			cu_filter_edit.setAdapter(suggestAdapter);
			cu_filter_edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// Matches the picked suggestion to users by trimmed display name. The loop
					// does not stop at the first match, so every user with that exact name is
					// added.
					Iterator<Map.Entry<Long, String>> iterator = userNamesMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Long, String> entry = iterator.next();
						if (suggestAdapter.getItem(position).equals(entry.getValue().trim())) {
							selectedCustomerId = entry.getKey();

							if (!(AppointmentDao.parseIdList(personsIdList).contains(selectedCustomerId))) {
								if (personsIdList.length() == 0) {
									personsIdList = "" + selectedCustomerId;
								} else {
									personsIdList = personsIdList + "," + selectedCustomerId;
								}
							}

							new Handler().post(new Runnable() {
								@Override
								public void run() {
									selectedCustomerId = -1;
									cu_filter_edit.setText("");
									loadPersons(personsIdList);
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(cu_filter_edit.getWindowToken(), 0);
									cu_filter_edit.clearFocus();
								}
							});
						}
					}
				}

			});

			// Any edit clears the selected user. afterTextChanged then looks for an exact name
			// match and sets the add button's icon: customer list for empty text, new user for
			// unknown text, edit for a known user, whom it also selects.
			cu_filter_edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					selectedCustomerId = -1;
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String text = cu_filter_edit.getText().toString();

					if (text == null) {
						return;
					} else {
						text = text.trim();
					}

					long userIdx = -1;

					Iterator<Map.Entry<Long, String>> iterator = userNamesMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry<Long, String> entry = iterator.next();
						if (text.equals(entry.getValue().trim())) {
							userIdx = entry.getKey();
							break;
						}
					}

					if ((userIdx == -1) && (text.isEmpty())) {
						((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.ic_customers_form_btn));
					} else {
						if ((userIdx == -1) && !(text.isEmpty())) {
							((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.ic_customer_add_form_btn));
						} else {
							((ImageView) findViewById(R.id.add_cu_iv)).setImageResource(UiHelper.getResourceIdFromAttr(context, R.attr.formBtnEditIco));

							selectedCustomerId = userIdx;
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(cu_filter_edit.getWindowToken(), 0);
							cu_filter_edit.clearFocus();
						}
					}
				}

			});
		}

		// Editing: the row is loaded first, then the repeat label is rebuilt from the loaded mode.
		// This overrides the label loadAppointment may have set for a single series member.
		if (appointmentId != -1) {
			loadAppointment(appointmentId);

			String weekInMonth;
			String weekDay;
			String monthDay;
			if (repeat_mode != res.getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
				Calendar calRm = Calendar.getInstance();
				calRm.set(Calendar.YEAR, y);
				calRm.set(Calendar.MONTH, m);
				calRm.set(Calendar.DAY_OF_MONTH, d);
				calRm.set(Calendar.HOUR_OF_DAY, h);
				calRm.set(Calendar.MINUTE, minute);

				final String fulls = DateTimeFormats.formatDayOfWeek(getApplicationContext(), calRm) + " - " + DateTimeFormats.formatFullDate(getApplicationContext(), calRm) + " - " + DateTimeFormats.formatShortDate(getApplicationContext(), calRm);
				((TextView) findViewById(R.id.hdr_label)).setText(fulls);

				weekInMonth = "" + calRm.get(Calendar.WEEK_OF_MONTH);
				weekDay = String.format(Locale.getDefault(), "%tA", calRm);
				monthDay = "" + d;
			} else {
				weekDay = "";
				weekInMonth = "";
				monthDay = "";
			}

			if (repeat_mode == res.getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.dont_repeat));
			} else if (repeat_mode == res.getInteger(R.integer.REPEAT_EVERY_IN_SERV_DAY_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_evry_day));
			} else if (repeat_mode == res.getInteger(R.integer.REPEAT_BY_WEEK_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_evry_week));
			} else if (repeat_mode == res.getInteger(R.integer.REPEAT_BY_TWO_WEEKS_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_bytwo_weeks));
			} else if (repeat_mode == res.getInteger(R.integer.REPEAT_MONTH_WEEK_DAY_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_month_weekday).replace("P_WEEK_NO", "" + weekInMonth).replace("P_WEEK_DAY", "" + weekDay));
			} else if (repeat_mode == res.getInteger(R.integer.REPEAT_MONTH_DAY_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_month_day).replace("P_MONTH_DAY", "" + monthDay));
			} else if (repeat_mode == res.getInteger(R.integer.REPEAT_BY_YEAR_CONST_ID)) {
				((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.repeat_yearly));
			}

			// loadAppointment sets repeatUntilDate in every branch when the row exists, so the end
			// date can be shown here.
			if (repeat_mode != res.getInteger(R.integer.DONT_REPEAT_CONST_ID)) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(repeatUntilDate.getTime());
				showRepeatTo(DateTimeFormats.formatFullDate(context, cal));
			} else {
				hideRepeatRows();
			}
		} else {
			// New appointment: the header shows the chosen slot. The default duration applies only
			// while unset, and a configured default of 0 means the slot size.
			Calendar cal = Calendar.getInstance();
			cal.set(y, m, d, h, minute, 0);
			final String fulls = DateTimeFormats.formatDayOfWeek(getApplicationContext(), cal) + " - " + DateTimeFormats.formatFullDate(getApplicationContext(), cal) + " - " + DateTimeFormats.formatShortDate(getApplicationContext(), cal);
			((TextView) findViewById(R.id.hdr_label)).setText(fulls);

			if (durationMinutes == -1) {
				if (AppConfig.getAsInteger(getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur)) == 0) {
					durationMinutes = AppConfig.getAsInteger(getApplicationContext().getResources().getString(R.string.app_cfg_param_time_slot_size));
				} else {
					durationMinutes = AppConfig.getAsInteger(getApplicationContext().getResources().getString(R.string.appCfg_defaultRsvDur));
				}
			}

			loadPersons(personsIdList);

			if (servantId == -1) {
				servantId = ServantQueries.getDefaultServantId(getApplicationContext());
			}

			if (rmMin == -2) {
				rmMin = -1;
				((TextView) findViewById(R.id.rsv_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(context, rmMin));
				updateReminderIcon();
			}

			if (smsRemMinutes == -2) {
				smsRemMinutes = -1;
				((TextView) findViewById(R.id.rsv_sms_rmdmins_btn)).setText(ReminderTimeCalc.getReminderLabel(context, smsRemMinutes));
				updateSmsReminderIcon();
			}
		}

		// Redraws the servant and duration from the current fields, whether they came from the
		// row, defaults or earlier picks.
		setServantsButton(servantId);
		updateDurationLabel();

		// Unless skipped, preselects the user whose phone number matches the last number
		// PhoneCallReceiver saw, when it is longer than three characters.
		if (skipCustomerPick != -1) {
			skipCustomerPick = -1;
		} else if (PhoneCallReceiver.getLastNumber().length() > 3) {
			HashMap<Long, String> found = findUsersByTel(PhoneCallReceiver.getLastNumber().trim());
			if (found != null) {
				Iterator<Map.Entry<Long, String>> iterator = found.entrySet().iterator();
				if (iterator.hasNext()) {
					selectedCustomerId = iterator.next().getKey().longValue();
				}
			}
		}

		servantNames = ServantQueries.getServantList(getApplicationContext());
		defaultServantId = ServantQueries.getDefaultServantId(getApplicationContext());
		String[] servantItems = new String[servantNames.size()];
		servantNames.values().toArray(servantItems);
		spinnerAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, servantItems);

		// A new appointment is reset to no repetition each time onStart runs, and the end-date
		// rows are hidden.
		if (appointmentId == -1) {
			if (servantId == -1) {
				servantId = defaultServantId;
			}
			repeat_mode = res.getInteger(R.integer.DONT_REPEAT_CONST_ID);
			((TextView) findViewById(R.id.repeat_select_btn)).setText(res.getString(R.string.dont_repeat));
			hideRepeatRows();
		}

		// A single member of a series, or one marked individualInSeq 1, cannot change its repeat
		// mode or end date, so both controls are disabled and grayed.
		if ((appointmentId > -1) && ((seq_flag == R.id.single_only_btn) || (individualInSeq == 1))) {
			findViewById(R.id.repeat_to_btn_ll).setEnabled(false);
			((TextView) findViewById(R.id.repeat_to_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textColor_r4));
			findViewById(R.id.repeat_select_btn_ll).setEnabled(false);
			((TextView) findViewById(R.id.repeat_select_btn)).setTextColor(UiHelper.getColorFromAttr(context, R.attr.textColor_r4));
		} else if (repeatUntilDate == null) {
			repeatUntilDate = new Date();
		}

		updateDateTimeLabels();

		// the elapsed-time counter is not available for an appointment that belongs to a whole series
		if ((repeat_mode != getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID)) && (appointmentId > -1) && (seq_flag != R.id.single_only_btn) && (individualInSeq == 0)) {
			findViewById(R.id.rsv_rtc_duration_btn_ll).setAlpha(0.7F);
			findViewById(R.id.rsv_rtc_duration_btn_ll).setEnabled(false);
			((TextView) findViewById(R.id.rsv_rtc_duration_btn)).setText("- : -");
		} else {
			// The counter writes to the edited appointment's own row, or for a new appointment to
			// the shared row prepared by initRtcRow.
			if (appointmentId >= 0) {
				rtc_row_id = appointmentId;
			} else {
				initRtcRow();
			}

			findViewById(R.id.rsv_rtc_duration_btn_ll).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The duration dialog edits the counter row; its callback restarts the timer
					// so the label shows the new value.
					new DurationDialogHelper().showDurationDialog(context, rdb, mHandler, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (mTimer != null) {
								mTimer.startTimer(context, rdb, mHandler, null, (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtc_row_id, true);
							}
							return false;
						}
					}, rtc_row_id);
				}
			});

			// The timer is created once; later onStart calls keep it, bound to the rtc_row_id from
			// the first call.
			if (mTimer == null) {
				mTimer = new ReservationTimer(context, rdb, mHandler, null, (TextView) findViewById(R.id.rsv_rtc_duration_btn), rtc_row_id, true);
			}
		}
	}
}
