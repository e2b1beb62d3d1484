/*
 * Builds the scrolling multi-day calendar view: buildDayBar walks the requested number of days and
 * creates one header SlotButton and one DayLinearLayout per day, and fillDayAppointments queries
 * each day's confirmed appointments and packs them into side-by-side RelativeLayout sub-columns.
 * Every view-tree change goes through the supplied Handler as a posted Runnable, so the clearing
 * posted first runs before any addition and additions appear in the order they were posted.
 * loadDayShapes runs a similar query but returns AppointmentBlock records placed on a
 * slot-by-column grid instead of views. Touch and click listeners call highlightSelection and
 * HourSlotBuilder to keep the hour column, day containers and header buttons in agreement about
 * the selected day. The static buttonCounter is reset by buildDayBar and incremented once per
 * appointment button, which gives each button a distinct content description within one build.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.ts.free.shape.AppointmentBlock;
import gmin.app.reservations.ts.free.shape.AppointmentButton;
import gmin.app.reservations.ts.free.shape.DayLinearLayout;
import gmin.app.reservations.ts.free.shape.SelectableCompatView;
import gmin.app.reservations.ts.free.shape.SlotButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Stateless apart from the two static fields; every method takes the activity, database and
 * settings it needs as arguments.
 */
public class CalendarDayBuilder {

    /**
     * Running suffix for the "dayApptBtn" content descriptions; buildDayBar sets it to 0 before
     * its day loop, so tags are numbered across all days of one build, not per day.
     */
    static int buttonCounter;
    /**
     * Scale factor handed to each AppointmentButton; buildDayBar and highlightSelection declare
     * locals of the same name, so inside those methods "scale" means the stored scale divider, not
     * this field.
     */
    static float scale = 1.0f;

    /**
     * Throws NumberFormatException if the stored view-days value is not an integer; buildDayBar
     * reads the same setting and accepts only 1 to 31.
     */
    public static int getViewDays(Activity activity, SettingsStore settings) {
        return Integer.parseInt(settings.readConfigValue(activity.getString(R.string.app_cfg_param_view_days)));
    }

    /**
     * Fills one day container: returns 0 when the day has no confirmed appointments, otherwise the
     * number of sub-columns needed so that no two overlapping appointments share a column, and
     * also sets dayLayout's width from that count. slotCount sets the height of the invisible
     * spacer that stretches the day to the full hour grid.
     */
    public static int fillDayAppointments(final Activity activity, ReservationDb db, SettingsStore settings, Handler handler, HashMap<Long, Integer> ids, HashMap<Long, String> names
            , final DayLinearLayout dayLayout, int year, int month, int day, int layoutType, int slotCount) {
        // Every pixel size below is divided by this preference value, so a divider of 2 halves
        // slot height, column width and margins; 1.0 is used when the preference was never
        // written.
        final float scaleDivider = activity.getSharedPreferences(activity.getPackageName(), 0).getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        // Height in pixels of one time slot; vertical positions are computed as multiples of it.
        int slotHeight = (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight)) / scaleDivider);
        final int columnMargin = (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft)) / scaleDivider);
        // Maps a sub-column index to its layout; the anonymous Runnables read this map when they
        // run, which is why it is final and filled before they are posted.
        final HashMap<Integer, RelativeLayout> columns = new HashMap<>();
        // End minute (minutes from midnight) of the last appointment placed in each sub-column;
        // used to find a column that is free when the next appointment starts.
        final HashMap<Integer, Integer> columnEnds = new HashMap<>();
        // Posted first so that, as the handler runs posts in order, old children are removed
        // before any column of this call is added.
        handler.post(new Runnable() {
            public void run() {
                dayLayout.removeAllViews();
            }
        });
        final int columnWidth = (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth)) / scaleDivider);
        // Falls back to 30-minute slots when the setting is missing or not a number; the catch
        // swallows the parse failure on purpose.
        int slotSize = 30;
        try {
            slotSize = Integer.parseInt(settings.readConfigValue(activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {
        }
        // First hour shown in the hour column; appointment positions are measured from this hour,
        // not from midnight.
        int startHour = HourSlotBuilder.getStartHour();
        String[] projection = new String[]{"_id", activity.getString(R.string.tc_appointment_year), activity.getString(R.string.tc_appointment_month), activity.getString(R.string.tc_appointment_day), activity.getString(R.string.tc_appointment_hour), activity.getString(R.string.tc_appointment_minute), activity.getString(R.string.tc_appointment_servant_id), activity.getString(R.string.tc_appointment_duration), activity.getString(R.string.tc_appointment_user_id), activity.getString(R.string.tc_appointment_state), activity.getString(R.string.tc_appointment_title), activity.getString(R.string.tc_reminder_mode), activity.getString(R.string.tc_sms_reminder_mode), activity.getString(R.string.tc_rsv_persons_list)};
        // Only appointments in the OK state on exactly the given year, month and day are drawn.
        String selection = activity.getString(R.string.tc_appointment_state) + " = ?  AND " + activity.getString(R.string.tc_appointment_year) + " = ?  AND " + activity.getString(R.string.tc_appointment_month) + " = ?  AND " + activity.getString(R.string.tc_appointment_day) + " = ?";
        // Start-time ascending order is required by the greedy column packing below; for equal
        // starts the longer appointment comes first and so takes the lower column.
        String orderBy = activity.getString(R.string.tc_appointment_hour) + " ASC, " + activity.getString(R.string.tc_appointment_minute) + " ASC, " + activity.getString(R.string.tc_appointment_duration) + " DESC";
        String[] selectionArgs = new String[4];
        selectionArgs[0] = "" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_OK);
        selectionArgs[1] = "" + year;
        selectionArgs[2] = "" + month;
        selectionArgs[3] = "" + day;
        // The cursor is closed in the finally block whatever happens while the rows are read.
        Cursor query = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_appointment), projection, selection, selectionArgs, null, null, orderBy, null);
        // Counts rows read; a count of 0 makes the method return 0 without setting the day width.
        int count = 0;
        try {
        // An empty result skips the loop entirely, leaving columns empty for the fallback below.
        if (query != null && query.moveToFirst()) {
            while (true) {
                count++;
                long appointmentId = query.getLong(query.getColumnIndex("_id"));
                int hour = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_hour)));
                int minute = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_minute)));
                int duration = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_duration)));
                long userId = query.getLong(query.getColumnIndex(activity.getString(R.string.tc_appointment_user_id)));
                long servantId = query.getLong(query.getColumnIndex(activity.getString(R.string.tc_appointment_servant_id)));
                int reminderMode = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_reminder_mode)));
                int smsReminderMode = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_sms_reminder_mode)));
                UserRepository.loadUserBrief(userId, activity, db);
                // The button carries its appointment id, time, duration and servant id, which the
                // activity's footer and popup handlers receive as the clicked view.
                final AppointmentButton appointmentButton = new AppointmentButton(activity, appointmentId, hour, minute, duration, servantId, scale);
                appointmentButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                UiHelper.setTextViewAppearance((Context) activity, (TextView) appointmentButton, R.style.dataForm_labelStyle);
                // -1 is the colour int with every bit set, i.e. opaque white text; 17 below is
                // Gravity.CENTER.
                appointmentButton.setTextColor(-1);
                appointmentButton.setContentDescription(activity.getString(R.string.appointment_ok));
                appointmentButton.setGravity(17);
                // A tap shows the activity footer for this appointment; the cast requires the
                // activity to be a CsAppMl23Activity.
                appointmentButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        ((CsAppMl23Activity) activity).showFooterFor(view, false);
                    }
                });
                // Returning true consumes the long press, so the tap listener does not also fire
                // when the finger lifts.
                appointmentButton.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        ((CsAppMl23Activity) activity).showAppointmentSimpleMenuPopup(view);
                        return true;
                    }
                });
                // ids must contain every servant id that occurs in the day's rows: a missing key
                // returns null, and unboxing it throws a NullPointerException.
                int backgroundRes = ids.get(servantId).intValue();
                String label = names.get(servantId);
                // Label precedence: the servant name from names is the default; in title mode a
                // non-empty title wins, else non-empty person names; in name mode non-empty person
                // names win.
                int labelMode = Integer.parseInt(settings.readConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));
                if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                    String string = query.getString(query.getColumnIndex(activity.getString(R.string.tc_appointment_title)));
                    // An empty title falls back to the reserved persons' names, and if those are
                    // also empty the servant name is kept.
                    if (string.length() == 0) {
                        string = getPersonNames(activity, db, query.getString(query.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                    }
                    if (string.length() != 0) {
                        label = string;
                    }
                } else if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                    String personNames = getPersonNames(activity, db, query.getString(query.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                    if (personNames.length() != 0) {
                        label = personNames;
                    }
                }
                // names may lack the servant, so the label is forced to a non-null string before
                // setText.
                if (label == null) {
                    label = "";
                }
                appointmentButton.setBackgroundResource(backgroundRes);
                // Replaces the description set above with a tag unique within the current
                // buildDayBar run, e.g. dayApptBtn0, dayApptBtn1, and so on.
                appointmentButton.setContentDescription("dayApptBtn" + buttonCounter++);
                // Duration measured in slots, e.g. 45 minutes with 30-minute slots gives 1.5.
                float slotRatio = duration * 1.0f / ((float) slotSize);
                // Height is slot height times slotRatio minus the bottom margin, so adjacent
                // buttons keep a gap; with a 60 px slot, ratio 1.5, divider 1 and a 2 px margin
                // the button is 90 - 2 = 88 px tall.
                int buttonHeight = (int) ((((float) activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight)) * slotRatio) / scaleDivider) - activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, both replaced by explicit sizes
                // below; rule 9 is ALIGN_PARENT_LEFT.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -2);
                layoutParams.addRule(9);
                int startMinute = hour * 60 + minute;
                appointmentButton.setEllipsize(TextUtils.TruncateAt.END);
                // One slot or less gets a single line; longer buttons allow as many lines as whole
                // slots, so a ratio of 2.5 allows 2 lines.
                if (slotRatio <= 1.0f) {
                    appointmentButton.setSingleLine();
                } else {
                    appointmentButton.setMaxLines((int) slotRatio);
                }
                int dayStartMinute = startHour * 60;
                int slotMinute = dayStartMinute;
                while (slotMinute < startMinute) {
                    slotMinute += slotSize;
                }
                // endMinute is what the chosen column records as busy once this button is placed.
                int endMinute = startMinute + duration;
                // first sub-column whose last appointment ends no later than this one starts
                int column = 0;
                // Because rows come sorted by start, checking only each column's last end is
                // enough: e.g. 9:00-10:00 goes to column 0, 9:30-10:00 finds column 0 busy until
                // 600 > 570 and opens column 1, and 10:00-10:30 fits column 0 again since 600 is
                // not greater than 600.
                while (column < columns.size() && columnEnds.get(column).intValue() > startMinute) {
                    column++;
                }
                // A new sub-column starts with end minute 0, which is free for any appointment on
                // the day.
                if (columns.size() == 0 || !columns.containsKey(column)) {
                    RelativeLayout relativeLayout = new RelativeLayout(activity);
                    relativeLayout.setContentDescription("daySubCol" + column);
                    columns.put(new Integer(column), relativeLayout);
                    columnEnds.put(new Integer(column), Integer.valueOf(0));
                }
                RelativeLayout columnLayout = columns.get(column);
                // Top offset is the number of slots between the first shown hour and the start,
                // times slot height, plus the margin: with a start hour of 8, a 9:30 start,
                // 30-minute slots and 60 px slots this is 3 x 60 = 180 px plus the margin. An
                // appointment starting before the first shown hour gets a negative offset.
                layoutParams.topMargin = (int) (((float) slotHeight) * ((startMinute * 1.0f - dayStartMinute) / ((float) slotSize))) + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                layoutParams.leftMargin = columnMargin;
                layoutParams.width = columnWidth;
                layoutParams.height = buttonHeight;
                // setTextSize unit 0 is pixels; the style's size is divided by the scale divider
                // and cut to a whole pixel.
                appointmentButton.setTextSize(0, (float) ((int) (appointmentButton.getTextSize() / scaleDivider)));
                // Short appointments size the text from the button height instead: ratio 0.5 and a
                // 28 px button give (1 - 0.2) x 28 = 22.4 px.
                if (slotRatio < 1.0f) {
                    appointmentButton.setTextSize(0, (1.0f - 0.4f * slotRatio) * buttonHeight);
                }
                int paddingLeft = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
                int paddingRight = activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight);
                int paddingTop;
                if (slotRatio < 1.0f) {
                    // A negative top padding lifts the text inside short buttons; ratio 0.5 and 28
                    // px give (int) 2.8 = 2, so -2 px.
                    paddingTop = (int) ((1.0f - slotRatio) * 0.2f * buttonHeight) * -1;
                } else {
                    paddingTop = 0;
                }
                // Either reminder type widens the left padding by the scaled icon size, so the
                // label does not run under the bell or SMS icon drawn on top of the button.
                if (reminderMode > -1 || smsReminderMode > -1) {
                    paddingLeft = (int) (activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size) / scaleDivider + activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingLeft));
                }
                appointmentButton.setPadding(paddingLeft, paddingTop, paddingRight, 0);
                appointmentButton.setText(label);
                // The icons are added after the button into the same column, so they are drawn
                // over it.
                columnLayout.addView(appointmentButton, layoutParams);
                // Recorded only after the column was chosen, so the next row tests against this
                // appointment's end.
                columnEnds.put(column, Integer.valueOf(endMinute));
                // Bell icon placed from the button's own top and left margins, shifted by the
                // bottom-margin dimension, with extra shifts when the view is scaled down.
                if (reminderMode > -1) {
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams2.topMargin = layoutParams.topMargin;
                    if (scaleDivider > 1.0f) {
                        layoutParams2.topMargin -= (int) ((1.1f * scaleDivider) * ((float) activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom)));
                    }
                    layoutParams2.leftMargin = layoutParams.leftMargin + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                    if (scaleDivider > 1.0f) {
                        layoutParams2.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                    }
                    layoutParams2.width = activity.getResources().getDimensionPixelSize(R.dimen.rmdIcon_size);
                    // Left margin and width are divided by the divider here, while the top margin
                    // was derived from the button's already scaled top margin.
                    layoutParams2.leftMargin = (int) (((float) layoutParams2.leftMargin) / scaleDivider);
                    layoutParams2.width = (int) (((float) layoutParams2.width) / scaleDivider);
                    ImageView imageView = new ImageView(activity);
                    imageView.setImageResource(R.drawable.bell);
                    columnLayout.addView(imageView, layoutParams2);
                }
                // The SMS icon sits below the bell by a scaled offset and further right, at 1.4
                // times the button's left margin.
                if (smsReminderMode > -1) {
                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(-2, -2);
                    layoutParams3.topMargin = layoutParams.topMargin + ((int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_topMarginOffset)) / scaleDivider));
                    if (scaleDivider > 1.0f) {
                        layoutParams3.topMargin -= (int) ((1.1f * scaleDivider) * ((float) activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom)));
                    }
                    layoutParams3.leftMargin = (int) (layoutParams.leftMargin * 1.4d + activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom));
                    if (scaleDivider > 1.0f) {
                        layoutParams3.leftMargin += activity.getResources().getDimensionPixelSize(R.dimen.appBtn_marginBottom);
                    }
                    layoutParams3.width = activity.getResources().getDimensionPixelSize(R.dimen.smsrmdIcon_size);
                    layoutParams3.leftMargin = (int) (((float) layoutParams3.leftMargin) / scaleDivider);
                    layoutParams3.width = (int) (((float) layoutParams3.width) / scaleDivider);
                    ImageView imageView2 = new ImageView(activity);
                    imageView2.setImageResource(R.drawable.auto_sms_gray);
                    columnLayout.addView(imageView2, layoutParams3);
                }
                // After the last row the column layouts are posted into the day in index order, so
                // column 0 is leftmost.
                if (!query.moveToNext()) {
                    query.close();
                    for (int columnIndex = 0; columnIndex < columns.size(); columnIndex++) {
                        final int postedColumn = columnIndex;
                        handler.post(new Runnable() {
                            public void run() {
                                // Only the rightmost column gets right padding equal to the column
                                // margin, which gives the n+1 margins used in the width formula
                                // below.
                                if (postedColumn == columns.size() - 1) {
                                    columns.get(Integer.valueOf(postedColumn)).setPadding(0, 0, columnMargin, 0);
                                }
                                dayLayout.addView((View) columns.get(Integer.valueOf(postedColumn)));
                            }
                        });
                    }
                    break;
                }
            }
        }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        int columnCount;
        // With no appointments an empty column 0 is still added, so the spacer button below always
        // has a parent.
        if (columns.size() == 0) {
            columns.put(Integer.valueOf(0), new RelativeLayout(activity));
            handler.post(new Runnable() {
                public void run() {
                    dayLayout.addView((View) columns.get(Integer.valueOf(0)));
                }
            });
            // columnCount stays 0 for an empty day; buildDayBar then gives the day a fixed width.
            columnCount = 0;
        } else {
            columnCount = columns.size();
        }
        // An invisible, empty, transparent button whose only role is to extend column 0 to the
        // full grid height.
        final Button button = new Button(activity);
        button.setId(9999);
        button.setBackgroundColor(0);
        button.setText("");
        // Full grid height, e.g. 24 slots of 60 px gives 1440 px; the spacer's top margin places
        // its 1 px body at that depth.
        int totalHeight = slotHeight * slotCount;
        final RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(-2, totalHeight);
        layoutParams4.addRule(9);
        layoutParams4.topMargin = totalHeight;
        layoutParams4.height = 1;
        // Column 0 exists in every path by now, either from the row loop or from the empty-day
        // fallback, so this lookup cannot return null.
        handler.post(new Runnable() {
            public void run() {
                columns.get(Integer.valueOf(0)).addView(button, layoutParams4);
            }
        });
        // Sizes the spare view above the hour column with the same height formula buildDayBar uses
        // for the header buttons, so hours stay level with the day columns.
        handler.post(new Runnable() {
            public void run() {
                int padding = (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.cal_menu_btn_xl_padding)) * 0.6f / scaleDivider);
                activity.findViewById(R.id.hour_btns_topSpare).setPadding(padding, padding, padding, padding);
                ViewGroup.LayoutParams spareParams;
                int spareHeight;
                // When scaled down, height is divided by 0.75 x divider, e.g. divider 2 shrinks it
                // to 1/1.5 of the dimension.
                if (scaleDivider > 1.0f) {
                    spareParams = activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams();
                    spareHeight = (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight)) / (scaleDivider * 0.75f));
                } else {
                    spareParams = activity.findViewById(R.id.hour_btns_topSpare).getLayoutParams();
                    spareHeight = activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);
                }
                spareParams.height = spareHeight;
            }
        });
        // Returns before setting the day width, so an empty day keeps whatever width the caller
        // assigns.
        if (count == 0) {
            return 0;
        }
        // Width is n columns plus n+1 margins: 2 columns of 100 px with 8 px margins give 200 + 24
        // = 224 px. This is set directly, not posted, so it is already in place when buildDayBar's
        // posted width runnable reads it.
        dayLayout.setLayoutParams(new ViewGroup.LayoutParams((columnCount * columnWidth) + ((columnCount + 1) * columnMargin), -2));
        return columnCount;
    }

    /**
     * Builds a comma-separated "surname name" list for the ids stored in a persons-list column,
     * e.g. users (Smith, Ann) and ("", Bob) give "Smith Ann, Bob"; returns "" for an empty list.
     */
    private static String getPersonNames(Activity activity, ReservationDb db, String personIds) {
        String str = "";
        // Parsing is delegated to AppointmentDao; ids for which loadUserBrief returns null are
        // skipped without adding a separator.
        ArrayList parseIdList = AppointmentDao.parseIdList(personIds);
        if (parseIdList.size() > 0) {
            Iterator it = parseIdList.iterator();
            while (it.hasNext()) {
                ContentValues loadUserBrief = UserRepository.loadUserBrief(((Long) it.next()).longValue(), activity, db);
                if (loadUserBrief == null) {
                    continue;
                }
                // The separator is added before the names are checked, so a user whose surname and
                // name are both empty still adds ", ".
                if (str.length() > 0) {
                    str = str + ", ";
                }
                // The space between surname and name appears only when both parts are non-empty,
                // so a user with one part gives no stray blank.
                if (loadUserBrief.getAsString(activity.getString(R.string.tc_user_surname)).length() > 0) {
                    str = str + loadUserBrief.getAsString(activity.getString(R.string.tc_user_surname));
                    if (loadUserBrief.getAsString(activity.getString(R.string.tc_user_name)).length() > 0) {
                        str = str + " ";
                    }
                }
                if (loadUserBrief.getAsString(activity.getString(R.string.tc_user_name)).length() > 0) {
                    str = str + loadUserBrief.getAsString(activity.getString(R.string.tc_user_name));
                }
            }
        }
        return str;
    }

    /**
     * Returns null when no non-cached appointment exists on the date, otherwise one
     * AppointmentBlock per row whose servant is listed and available; the list can therefore be
     * empty even when rows exist.
     */
    public static ArrayList<AppointmentBlock> loadDayShapes(Activity activity, ReservationDb db, SettingsStore settings, int maxColumns, int year, int month, int day, int reserved) {
        ArrayList<AppointmentBlock> loadDayShapes = new ArrayList<>();
        ArrayList<RowValues> loadServantSummaries = ServantDb.loadServantSummaries((Context) activity, db);
        HashMap<Integer, RelativeLayout> hashMap = new HashMap<>();
        // One ColumnSlot per time slot of the day, indexed by slot number; a row whose slot index
        // reaches maxColumns throws ArrayIndexOutOfBoundsException, so maxColumns must cover all
        // slots.
        ColumnSlot[] columnSlotArr = new ColumnSlot[maxColumns];
        for (int slot = 0; slot < maxColumns; slot++) {
            columnSlotArr[slot] = new ColumnSlot();
            columnSlotArr[slot].count = 0;
            columnSlotArr[slot].nextColumn = 0;
            columnSlotArr[slot].spare = 0;
            columnSlotArr[slot].usedColumns = new ArrayList<>();
        }
        // Same 30-minute default as fillDayAppointments when the setting cannot be parsed.
        int slotSize = 30;
        try {
            slotSize = Integer.parseInt(settings.readConfigValue(activity.getString(R.string.app_cfg_param_time_slot_size)));
        } catch (Exception e) {
        }
        int startHour = HourSlotBuilder.getStartHour();
        String[] projection = new String[]{"_id", activity.getString(R.string.tc_appointment_year), activity.getString(R.string.tc_appointment_month), activity.getString(R.string.tc_appointment_day), activity.getString(R.string.tc_appointment_hour), activity.getString(R.string.tc_appointment_minute), activity.getString(R.string.tc_appointment_servant_id), activity.getString(R.string.tc_appointment_duration), activity.getString(R.string.tc_appointment_user_id), activity.getString(R.string.tc_appointment_state), activity.getString(R.string.tc_appointment_title), activity.getString(R.string.tc_appointment_note), activity.getString(R.string.tc_rsv_persons_list)};
        String[] selectionArgs = new String[]{"" + activity.getResources().getInteger(R.integer.APPOINTMENT_STATE_IN_CACHE), "" + year, "" + month, "" + day};
        // Unlike fillDayAppointments this selects every state except the in-cache one, with the
        // same start-then-longest ordering.
        Cursor query = db.getReadableDatabase().query(activity.getString(R.string.db_tbl_appointment), projection, "appointment_state <> ? AND appointment_year = ? AND appointment_month = ? AND appointment_day = ?", selectionArgs, null, null, "appointment_hour ASC, appointment_minute ASC, appointment_duration DESC", null);
        // count includes rows later skipped for an unknown or unavailable servant, which is why an
        // empty list rather than null can be returned.
        int count;
        try {
        if (query != null && query.moveToFirst()) {
            count = 0;
            while (true) {
                count++;
                int rowYear = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_year)));
                int rowMonth = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_month)));
                int rowDay = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_day)));
                int hour = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_hour)));
                int minute = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_minute)));
                int duration = query.getInt(query.getColumnIndex(activity.getString(R.string.tc_appointment_duration)));
                UserDao.buildUserValues(activity, query.getLong(query.getColumnIndex(activity.getString(R.string.tc_appointment_user_id))));
                long servantId = query.getLong(query.getColumnIndex(activity.getString(R.string.tc_appointment_servant_id)));
                int constId = ServantQueries.getServantValues(activity, servantId).getAsInteger(activity.getString(R.string.tc_servant_const_id));
                if (constId != activity.getResources().getInteger(R.integer.SERVANT1_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT2_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT3_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT4_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT5_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT6_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT7_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT8_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT9_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT10_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT11_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT12_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT13_CONST_ID) && constId != activity.getResources().getInteger(R.integer.SERVANT14_CONST_ID)) {
                    activity.getResources().getInteger(R.integer.SERVANT15_CONST_ID);
                }
                // str stays empty and servantState stays -1 unless the row's servant is found in
                // the summaries and marked available; only then is a block produced.
                String str = "";
                int servantState = -1;
                Iterator<RowValues> it = loadServantSummaries.iterator();
                while (it.hasNext()) {
                    RowValues rowValues = it.next();
                    if (rowValues.getRowId() != servantId) {
                        continue;
                    }
                    // A listed but unavailable servant ends the search with servantState still -1,
                    // so the row is dropped.
                    if (rowValues.getValues().getAsInteger(activity.getString(R.string.tc_servant_available)).intValue() != 0) {
                        // Surname and name are joined with no separator; this is the label unless
                        // the label mode overrides it.
                        str = rowValues.getValues().getAsString(activity.getString(R.string.tc_servant_surname)) + rowValues.getValues().getAsString(activity.getString(R.string.tc_servant_name));
                        servantState = 999;
                    }
                    break;
                }
                // Label rules match fillDayAppointments: title, then person names in title mode;
                // person names in name mode.
                if (servantState != -1) {
                    int labelMode = Integer.parseInt(settings.readConfigValue(activity.getString(R.string.app_cfg_param_use_as_label)));
                    if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_TITLE)) {
                        String string = query.getString(query.getColumnIndex(activity.getString(R.string.tc_appointment_title)));
                        if (string.length() == 0) {
                            string = getPersonNames(activity, db, query.getString(query.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                        }
                        if (string.length() != 0) {
                            str = string;
                        }
                    } else if (labelMode == activity.getResources().getInteger(R.integer.OPT_LABEL_USE_NAME)) {
                        String personNames = getPersonNames(activity, db, query.getString(query.getColumnIndex(activity.getString(R.string.tc_rsv_persons_list))));
                        if (personNames.length() != 0) {
                            str = personNames;
                        }
                    }
                    if (str == null) {
                        str = "";
                    }
                    // Labels longer than 12 characters become the first 10 plus "...", e.g.
                    // "Alexandrovich" (13) becomes "Alexandrov...".
                    String label = str.length() > 12 ? str.substring(0, 10) + "..." : str;
                    // Number of slots covered, rounded up and at least 1: 45 minutes in 30-minute
                    // slots gives (45 + 29) / 30 = 2, exactly 30 gives 1, and 0 gives 1.
                    int slotSpan = duration > slotSize ? (duration + slotSize - 1) / slotSize : 1;
                    int startMinute = hour * 60 + minute;
                    int slotMinute = startHour * 60;
                    int firstSlot = 0;
                    // Steps to the first slot boundary at or after the start, rounding later
                    // starts up: start hour 8, 9:10 and 30-minute slots walk 480, 510, 540, 570,
                    // so firstSlot is 3 and slotMinute ends at 570.
                    while (slotMinute < startMinute) {
                        slotMinute += slotSize;
                        firstSlot++;
                    }
                    // If the appointment ends at or before that boundary (9:10 for 15 minutes ends
                    // at 565) the slot loop never runs and the block keeps column 0.
                    int endMinute = startMinute + duration;
                    int slotOffset = 0;
                    int column = 0;
                    int freeColumnFound = 0;
                    // Marks the chosen column as used in every slot the appointment touches,
                    // counting from the boundary found above.
                    for (; slotMinute < endMinute; slotMinute += slotSize) {
                        int slot = firstSlot + slotOffset;
                        // The column is chosen only in the first slot and kept for the following
                        // slots, so a block stays in one column over its whole span.
                        if (slotOffset == 0) {
                            // reuse the first column not yet taken in the starting slot
                            for (int candidate = 0; candidate < columnSlotArr[slot].nextColumn; candidate++) {
                                if (!columnSlotArr[slot].usedColumns.contains(Integer.valueOf(candidate))) {
                                    column = candidate;
                                    freeColumnFound = 1;
                                    break;
                                }
                            }
                            // With no gap below nextColumn the appointment opens a new column at
                            // nextColumn.
                            if (freeColumnFound == 0) {
                                column = columnSlotArr[slot].nextColumn;
                            }
                        }
                        // Without a reused gap nextColumn becomes column + 1 in each covered slot;
                        // when a gap was reused it only advances by one.
                        if (freeColumnFound == 0) {
                            columnSlotArr[slot].nextColumn = column + 1;
                        } else {
                            columnSlotArr[slot].nextColumn++;
                        }
                        columnSlotArr[slot].usedColumns.add(Integer.valueOf(column));
                        columnSlotArr[slot].count++;
                        slotOffset++;
                    }
                    // The per-column RelativeLayouts kept here are created but not returned;
                    // callers get only the block list.
                    if (hashMap.size() == 0 || !hashMap.containsKey(Integer.valueOf(column))) {
                        RelativeLayout relativeLayout = new RelativeLayout(activity);
                        relativeLayout.setContentDescription("daySubCol" + column);
                        hashMap.put(new Integer(column), relativeLayout);
                    }
                    RelativeLayout relativeLayout2 = hashMap.get(Integer.valueOf(column));
                    // The block's time is the row's date at 00:00:01 on a fresh Calendar; the
                    // stored month goes straight into Calendar.MONTH, which counts from 0.
                    Calendar instance = Calendar.getInstance();
                    instance.set(1, rowYear);
                    instance.set(2, rowMonth);
                    instance.set(5, rowDay);
                    instance.set(11, 0);
                    instance.set(12, 0);
                    instance.set(13, 1);
                    // Each block carries the label, chosen column, first slot index, servant
                    // constant id and slot span for the caller to draw.
                    loadDayShapes.add(new AppointmentBlock(instance.getTimeInMillis(), label, column, firstSlot, constId, slotSpan));
                }
                if (!query.moveToNext()) {
                    query.close();
                    break;
                }
            }
        } else {
            count = 0;
        }
        } finally {
            if (query != null) {
                query.close();
            }
        }
        if (hashMap.size() == 0) {
            hashMap.put(Integer.valueOf(0), new RelativeLayout(activity));
        }
        // null distinguishes a date with no rows at all from one whose rows were all filtered out.
        if (count == 0) {
            return null;
        }
        return loadDayShapes;
    }

    /**
     * Reads the selected date back from the day containers: the first child's fields are the
     * default and the first selected DayLinearLayout's fields replace them; the hour is set to 1.
     */
    public static Calendar getSelectedDay(Activity activity) {
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.days_container);
        Calendar instance = Calendar.getInstance();
        // Calendar fields used in this class: 1 YEAR, 2 MONTH, 5 DAY_OF_MONTH, 7 DAY_OF_WEEK, 11
        // HOUR_OF_DAY, 12 MINUTE, 13 SECOND.
        instance.set(11, 1);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            // The first child is cast without a type check, so it must be a DayLinearLayout, as
            // buildDayBar arranges; an empty container leaves today's date with hour 1.
            if (i == 0) {
                instance.set(1, ((DayLinearLayout) linearLayout.getChildAt(i)).day);
                instance.set(2, ((DayLinearLayout) linearLayout.getChildAt(i)).month);
                instance.set(5, ((DayLinearLayout) linearLayout.getChildAt(i)).year);
            }
            // Later children are type-checked because the separator Views that buildDayBar posts
            // between days sit in the same container.
            if ((linearLayout.getChildAt(i) instanceof DayLinearLayout) && ((DayLinearLayout) linearLayout.getChildAt(i)).isSelected()) {
                instance.set(1, ((DayLinearLayout) linearLayout.getChildAt(i)).day);
                instance.set(2, ((DayLinearLayout) linearLayout.getChildAt(i)).month);
                instance.set(5, ((DayLinearLayout) linearLayout.getChildAt(i)).year);
                break;
            }
        }
        return instance;
    }

    /**
     * Rebuilds the header buttons and day containers for viewDays consecutive days from the given
     * date; maxColumns is passed on as the slot count used for each day's full height. Nothing is
     * built when the view-days setting is outside 1 to 31.
     */
    public static void buildDayBar(final Activity activity, final ReservationDb db, final SettingsStore settings, final Handler handler, int year, int month, int day, int maxColumns) {
        float scale = activity.getSharedPreferences(activity.getPackageName(), 0).getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        final int viewDays = Integer.parseInt(settings.readConfigValue(activity.getString(R.string.app_cfg_param_view_days)));
        // A non-numeric setting throws before this check; an out-of-range number silently leaves
        // the old views in place.
        if (viewDays >= 1 && viewDays <= 31) {
            // Both maps are loaded once and shared by every day's fillDayAppointments call.
            HashMap<Long, Integer> ids = ServantDb.mapIdToIconRes((Context) activity, db);
            HashMap<Long, String> names = ServantDb.mapIdToName((Context) activity, db);
            // Today's fields are taken before the calendar is moved to the start date, for the
            // isToday test.
            Calendar instance = Calendar.getInstance();
            int todayYear = instance.get(1);
            int todayMonth = instance.get(2);
            int todayDay = instance.get(5);
            instance.set(1, year);
            instance.set(2, month);
            instance.set(5, day);
            instance.set(11, 0);
            instance.set(12, 0);
            instance.set(13, 1);
            final LinearLayout header = (LinearLayout) activity.findViewById(R.id.days_header);
            final LinearLayout container = (LinearLayout) activity.findViewById(R.id.days_container);
            // Posted before any day is added, so the old days vanish first when the handler runs
            // the queue in order.
            handler.post(new Runnable() {
                public void run() {
                    container.removeAllViews();
                    header.removeAllViews();
                }
            });
            activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minWidth);
            activity.getResources().getDimensionPixelSize(R.dimen.calView_reserv_btn_marginLeft);
            String readConfigValue = settings.readConfigValue(activity.getString(R.string.app_cfg_param_show_days));
            // Restarts appointment-button numbering for this build.
            buttonCounter = 0;
            int dayIndex = 0;
            // instance advances one day per pass, so it always holds the date being built.
            while (dayIndex < viewDays) {
                boolean z = false;
                String str;
                // The show-days setting is a comma list of weekday numbers and is parsed only if
                // it contains a digit; otherwise every day counts as not shown.
                if (!(readConfigValue == null || !readConfigValue.matches(".*[0-9].*"))) {
                    for (String valueOf : readConfigValue.split(",")) {
                        int parseInt = Integer.parseInt(valueOf.trim());
                        // Setting values map to Calendar.DAY_OF_WEEK as value + 1 with 7 folded to
                        // 0, so 1 to 5 match Monday to Friday (2 to 6) and 7 matches Sunday (1).
                        if (parseInt == 7) {
                            parseInt = 0;
                        }
                        if (parseInt + 1 == instance.get(7)) {
                            z = true;
                            break;
                        }
                    }
                }
                // %ta is the abbreviated weekday name; the label keeps its first letter
                // upper-cased and the second lower-cased, so "Mon" becomes "Mo". The array passes
                // the calendar twice because the date format below consumes two arguments.
                String toUpperCase = String.format(Locale.getDefault(), "%ta", new Object[]{instance, instance}).substring(0, 1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta", new Object[]{instance, instance}).length() > 1) {
                    str = toUpperCase + String.format(Locale.getDefault(), "%ta", new Object[]{instance, instance}).substring(1, 2).toLowerCase();
                } else {
                    str = toUpperCase;
                }
                // isToday recolours the header text; isFirstDay drops the first button's left
                // margin.
                boolean isToday = instance.get(1) == todayYear && instance.get(2) == todayMonth && instance.get(5) == todayDay;
                boolean isFirstDay = instance.get(1) == year && instance.get(2) == month && instance.get(5) == day;
                // The SlotButton keeps the date, weekday, show flag and today flag, which the
                // click and highlight code read back from its fields.
                final SlotButton button = new SlotButton(activity, instance.get(1), instance.get(2), instance.get(5), instance.get(7), z, isToday);
                UiHelper.setTextViewAppearance((Context) activity, (TextView) button, R.style.dataForm_labelStyle);
                button.setGravity(17);
                button.setPadding(0, 0, 0, 0);
                button.setText(str + "   " + String.format(Locale.getDefault(), "%te %tb", new Object[]{instance, instance}));
                button.setContentDescription("weekDayBtn" + dayIndex);
                button.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.mainCalDaysBarDayBtnTextColor));
                // Sunday (DAY_OF_WEEK 1) takes the day-7 background attribute; every other day
                // takes the normal one.
                button.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, instance.get(7) == 1 ? R.attr.calDaysBarDay7Btn : R.attr.calDaysBarDayBtn));
                if (isToday) {
                    button.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.mainCalDaysBarDayBtnTodayTextColor));
                }
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.date_btn_minHeight);
                // Same header-height scaling as the top spare set in fillDayAppointments, so the
                // two stay level.
                if (scale > 1.0f) {
                    layoutParams.height = (int) (((float) layoutParams.height) / (scale * 0.75f));
                }
                if (isFirstDay) {
                    layoutParams.setMargins(0, 0, (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1)) / 1.0f), 0);
                } else {
                    layoutParams.setMargins((int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1)) / 1.0f), 0, (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1)) / 1.0f), 0);
                }
                // Shown days get a plain colour background, other days a drawable background.
                final DayLinearLayout dayLinearLayout = new DayLinearLayout(activity, instance.get(1), instance.get(2), instance.get(5), z);
                dayLinearLayout.setContentDescription("dayCont" + dayIndex);
                dayLinearLayout.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0, activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1), 0);
                if (z) {
                    dayLinearLayout.setBackgroundColor(activity.getResources().getColor(R.color.day_container_bgColor));
                } else {
                    dayLinearLayout.setBackgroundResource(R.drawable.oos_day_bg);
                }
                // Runs synchronously on the calling thread; the views it creates are attached
                // later by the Runnables it posts.
                int columnCount = fillDayAppointments(activity, db, settings, handler, ids, names, dayLinearLayout, instance.get(1), instance.get(2), instance.get(5), R.integer.CALENDAR_LAYOUT_TYPE_SINGLE_COLUMN_PER_DAY, maxColumns);
                // At scale 1 the text is divided by 0.85, about 18% larger; otherwise it is
                // divided by 0.75 x scale.
                if (scale == 1.0f) {
                    button.setTextSize(0, (float) ((int) (((double) button.getTextSize()) / (scale * 0.85d))));
                } else {
                    button.setTextSize(0, (float) ((int) (((double) button.getTextSize()) / (scale * 0.75d))));
                }
                // Header button and day container are added in the same Runnable so the header and
                // container children stay in step.
                handler.post(new Runnable() {
                    public void run() {
                        header.addView(button, layoutParams);
                        container.addView(dayLinearLayout);
                    }
                });
                Runnable widthRunnable;
                // An empty day gets a fixed width: the out-of-scope button width plus both
                // borders, divided by scale.
                if (columnCount == 0) {
                    int emptyWidth = activity.getResources().getDimensionPixelSize(R.dimen.oos_date_btn_minWidth);
                    final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(emptyWidth, -1);
                    layoutParams3.width += activity.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1) * 2;
                    layoutParams3.width = (int) (((float) layoutParams3.width) / scale);
                    // The header button is as wide as its day minus its own left and right
                    // margins, so headers line up over their columns.
                    widthRunnable = new Runnable() {
                        public void run() {
                            dayLinearLayout.setLayoutParams(layoutParams3);
                            button.setWidth((layoutParams3.width - layoutParams.leftMargin) - layoutParams.rightMargin);
                        }
                    };
                } else {
                    // For a filled day the width comes from the layout params fillDayAppointments
                    // set directly.
                    widthRunnable = new Runnable() {
                        public void run() {
                            button.setWidth((dayLinearLayout.getLayoutParams().width - layoutParams.leftMargin) - layoutParams.rightMargin);
                        }
                    };
                }
                handler.post(widthRunnable);
                // Tapping a header repaints every header button in the default colour, selects the
                // matching selectable day and resets the others, colours this button as selected,
                // stores the date in the activity and rebuilds the hour slots.
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        for (int i2 = 0; i2 < header.getChildCount(); i2++) {
                            if (header.getChildAt(i2) instanceof SlotButton) {
                                ((Button) header.getChildAt(i2)).setTextColor(activity.getResources().getColor(R.color.date_td_btn_textColor));
                            }
                        }
                        // Days whose getSelectable returns false are left untouched.
                        for (int i3 = 0; i3 < container.getChildCount(); i3++) {
                            if ((container.getChildAt(i3) instanceof DayLinearLayout) && ((DayLinearLayout) container.getChildAt(i3)).getSelectable()) {
                                // A day matches when its day, month and year fields equal the
                                // button's row, column and width fields, in that pairing.
                                if (((DayLinearLayout) container.getChildAt(i3)).day == ((SlotButton) view).row && ((DayLinearLayout) container.getChildAt(i3)).month == ((SlotButton) view).column && ((DayLinearLayout) container.getChildAt(i3)).year == ((SlotButton) view).width) {
                                    ((DayLinearLayout) container.getChildAt(i3)).select();
                                } else {
                                    ((DayLinearLayout) container.getChildAt(i3)).reset();
                                }
                            }
                        }
                        ((SlotButton) view).setTextColor(activity.getResources().getColor(R.color.date_btn_selected_textColor));
                        ((CsAppMl23Activity) activity).setSelectedDate(((SlotButton) view).row, ((SlotButton) view).column, ((SlotButton) view).width);
                        ((CsAppMl23Activity) activity).updateDateButton();
                        // viewDays is passed so the hour slots are rebuilt for the same number of
                        // days.
                        HourSlotBuilder.buildSlots((CsAppMl23Activity) activity, db, settings, handler, ((SlotButton) view).row, ((SlotButton) view).column, ((SlotButton) view).width, viewDays);
                    }
                });
                button.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        ((CsAppMl23Activity) activity).showDayLabelMenu(((SlotButton) view).row, ((SlotButton) view).column, ((SlotButton) view).width);
                        // Returning false leaves the long press unconsumed, so the click listener
                        // can still run when the finger lifts.
                        return false;
                    }
                });
                // Action 0 is ACTION_DOWN: the touch Y is stored on the day and the hour row under
                // the finger is highlighted. Returning false lets the long-click listener still
                // receive the gesture.
                dayLinearLayout.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == 0) {
                            DayLinearLayout touchedDay = (DayLinearLayout) view;
                            touchedDay.scale = motionEvent.getY();
                            CalendarDayBuilder.highlightSelection(activity, touchedDay, motionEvent.getY());
                        }
                        return false;
                    }
                });
                // A long press on a day opens the activity's free-place popup; returning false
                // leaves the press unconsumed.
                dayLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        ((CsAppMl23Activity) activity).showFreePlacePopup(view);
                        LinearLayout hours = (LinearLayout) activity.findViewById(R.id.hours);
                        Calendar pressedDay = Calendar.getInstance();
                        DayLinearLayout pressedLayout = (DayLinearLayout) view;
                        pressedDay.set(1, pressedLayout.day);
                        pressedDay.set(1, pressedLayout.month);
                        pressedDay.set(1, pressedLayout.year);
                        pressedDay.set(11, 1);
                        for (int i = 0; i < hours.getChildCount(); i++) {
                            boolean isButton = hours.getChildAt(i) instanceof Button;
                        }
                        return false;
                    }
                });
                // A 1 px wide, full-height separator, added after each day to both the container
                // and the header so their children stay paired.
                final LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-2, -1);
                layoutParams6.height = -1;
                layoutParams6.width = 1;
                layoutParams6.rightMargin = 0;
                // Two separate views are needed because one view cannot have two parents.
                final View view = new View(activity);
                view.setBackgroundColor(-9408400);
                final View view2 = new View(activity);
                view2.setBackgroundColor(65280);
                handler.post(new Runnable() {
                    public void run() {
                        container.addView(view, layoutParams6);
                        header.addView(view2, layoutParams6);
                    }
                });
                dayIndex++;
                // Field 5 is DAY_OF_MONTH; add rolls over month and year ends.
                instance.add(5, 1);
            }
            // Posted last, so it runs after every day and separator has been added.
            handler.post(new Runnable() {
                public void run() {
                    container.setPadding(0, 0, 0, 0);
                }
            });
        }
    }

    /**
     * Highlights the hour row under touch offset f, then makes the given day the only selected
     * container and recolours every header button to match.
     */
    private static void highlightSelection(Activity activity, final DayLinearLayout dayLinearLayout, float f) {
        float scale = activity.getSharedPreferences(activity.getPackageName(), 0).getFloat(activity.getString(R.string.shPref_scaleDivider), 1.0f);
        LinearLayout linearLayout = (LinearLayout) activity.findViewById(R.id.hours);
        // Uses the same scaled slot height as fillDayAppointments, so touch offsets map to the
        // same rows.
        int dimensionPixelSize = (int) (((float) activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight)) / scale);
        // Row index is the offset divided by slot height, truncated: y = 250 with 60 px slots
        // gives row 4.
        int i = (int) (f / ((float) dimensionPixelSize));
        // The index is compared with the child's position among all children of the hours layout,
        // not only the SelectableCompatView ones.
        for (int i2 = 0; i2 < linearLayout.getChildCount(); i2++) {
            if (linearLayout.getChildAt(i2) instanceof SelectableCompatView) {
                SelectableCompatView selectableCompatView2 = (SelectableCompatView) linearLayout.getChildAt(i2);
                // Non-matching rows return to the normal background, colour and typeface and have
                // highlighted cleared.
                if (i2 != i) {
                    selectableCompatView2.setBackgroundResource(R.drawable.day_hour_selector);
                    ((SelectableCompatView) linearLayout.getChildAt(i2)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
                    ((SelectableCompatView) linearLayout.getChildAt(i2)).highlighted = false;
                    ((SelectableCompatView) linearLayout.getChildAt(i2)).setTypeface(null, 0);
                } else {
                    selectableCompatView2.setBackgroundResource(R.drawable.day_selected_hour_selector);
                    ((SelectableCompatView) linearLayout.getChildAt(i2)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_sh1));
                    ((SelectableCompatView) linearLayout.getChildAt(i2)).highlighted = true;
                }
            }
        }
        LinearLayout linearLayout2 = (LinearLayout) activity.findViewById(R.id.days_header);
        linearLayout = (LinearLayout) activity.findViewById(R.id.days_container);
        // Resets every day container before selecting the touched one, so at most one is selected
        // afterwards.
        for (int i3 = 0; i3 < linearLayout.getChildCount(); i3++) {
            if (linearLayout.getChildAt(i3) instanceof DayLinearLayout) {
                ((DayLinearLayout) linearLayout.getChildAt(i3)).reset();
            }
        }
        dayLinearLayout.select();
        // Header colours: the button matching the touched day gets the selected colour, a button
        // whose selected flag is set gets the today colour, and all others get the normal colour.
        for (int i4 = 0; i4 < linearLayout2.getChildCount(); i4++) {
            if (linearLayout2.getChildAt(i4) instanceof SlotButton) {
                Button dayButton;
                int colorAttr;
                if (dayLinearLayout.day == ((SlotButton) linearLayout2.getChildAt(i4)).row && dayLinearLayout.month == ((SlotButton) linearLayout2.getChildAt(i4)).column && dayLinearLayout.year == ((SlotButton) linearLayout2.getChildAt(i4)).width) {
                    dayButton = (Button) linearLayout2.getChildAt(i4);
                    colorAttr = R.attr.mainCalDaysBarDayBtnSelectedTextColor;
                } else if (((SlotButton) linearLayout2.getChildAt(i4)).selected) {
                    dayButton = (Button) linearLayout2.getChildAt(i4);
                    colorAttr = R.attr.mainCalDaysBarDayBtnTodayTextColor;
                } else {
                    dayButton = (Button) linearLayout2.getChildAt(i4);
                    colorAttr = R.attr.mainCalDaysBarDayBtnTextColor;
                }
                dayButton.setTextColor(UiHelper.getColorFromAttr(activity, colorAttr));
            }
        }
    }
}
