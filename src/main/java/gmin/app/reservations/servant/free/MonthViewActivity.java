/*
 * Shows one month as a tappable calendar grid and hands the chosen day back to the caller. The
 * field today holds the month on display. Optional y, m and d extras seed it, and shiftMonth moves
 * it when an arrow button is pressed. buildMonthGrid reads it and rebuilds the whole table on each
 * onStart and each shift. Each day cell is styled from the shown-days setting in appSettings, from
 * whether it is the current date, and from countAppointments. Tapping a day sets RESULT_OK with
 * that date, and cancel sets RESULT_CANCELED.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.util.Calendar;

public class MonthViewActivity extends Activity {
	Activity a=this;	
	ReservationDb dbHelper;   
	/**
	 * Static, so it is shared by every instance. It is read in onCreate and read again in onStart,
	 * so isWeekdayShown sees settings changed while the activity was stopped.
	 */
	static ContentValues appSettings;
	SettingsStore settingsStore;
	/**
	 * The month on display, which need not be the current date. buildMonthGrid uses only its year
	 * and month.
	 */
	Calendar today = Calendar.getInstance();
	TableLayout daysTable = null;	
	Handler hnd = new Handler();
	int state = 0;

	@Override
	public void onCreate(Bundle instance) {		
		super.onCreate(instance);
		UiHelper.applyThemeFromPrefs(a);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.month_view);
		dbHelper = new ReservationDb(getApplicationContext());
		settingsStore = new SettingsStore(getApplicationContext());
		appSettings = SettingsStore.readConfigValues(getApplicationContext());		
		setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_month_view));
		Intent i = getIntent();
		today.set(Calendar.HOUR_OF_DAY, 1);
		// The extras carry a year, a 0-based Calendar month and a day. The date is replaced only
		// when y is positive and m is at least 0; otherwise the current date stays.
		int y = i.getIntExtra("y", -1);
		int m = i.getIntExtra("m", -1);
		int d = i.getIntExtra("d", -1);
		if((y>0)&&(m>=0))
			today.set(y, m, d);
		daysTable = (TableLayout) findViewById(R.id.month_days_table);
		TextView dT = (TextView) findViewById(R.id.date_buttonH);		
		dT.setText(DateTimeFormats.formatMonthAbbrev(today) + " " + today.get(Calendar.YEAR));
		findViewById(R.id.date_arr_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(v);
			}
  
		});
		findViewById(R.id.date_arr_right).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shiftMonth(v);
			}
  
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}  
		});
	}   

	@Override
	protected void onDestroy() {
		if(dbHelper != null)
			dbHelper.close();
		super.onDestroy();
	}
  
	@Override
	protected void onStart() {
		super.onStart();
		appSettings = SettingsStore.readConfigValues(getApplicationContext());		
		setTitle(getApplicationContext().getResources().getString(R.string.text_act_title_month_view));
		// Rebuilding after settings are read again makes the grid reflect shown-day changes made
		// while the activity was in the background.
		buildMonthGrid();
	}  
  
	/**
	 * Fills daysTable with a header row of weekday labels from Sunday to Saturday. Below it come
	 * rows of seven cells, starting at the Sunday on or before the 1st of the shown month. Cells
	 * before the 1st are blank placeholders. The loop stops right after the month's last day, so
	 * the final row may be short.
	 */
	private void buildMonthGrid() { 
		int tbr_ct_m = getApplicationContext().getResources().
		    	getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
		TableLayout.LayoutParams lpt = new TableLayout.LayoutParams(
			    LayoutParams.MATCH_PARENT, 
			    LayoutParams.WRAP_CONTENT	    	
			); 
		lpt.setMargins(0, 0, 0, 0);
		LayoutParams lpd = new LayoutParams(
			    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		lpd.setMargins(tbr_ct_m, 0, tbr_ct_m, 0);		
		lpd.height = getApplicationContext().getResources().
	    	getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
		lpd.width = getApplicationContext().getResources().
		    	getDimensionPixelSize(R.dimen.monthView_panel_btn_width);
		daysTable.setPadding(2,2,2,2);
		// Clearing first lets every month change call this again without stacking grids.
		daysTable.removeAllViews();
		Calendar now = Calendar.getInstance();
		int n_y = now.get(Calendar.YEAR), n_m = now.get(Calendar.MONTH), n_d = now.get(Calendar.DAY_OF_MONTH);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, today.get(Calendar.YEAR));
		c.set(Calendar.MONTH, today.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);
		// Weekday of the 1st, where Sunday is 1 and Saturday is 7. The day loop compares against
		// it to find where the month begins.
		int start_day = c.get(Calendar.DAY_OF_WEEK);
		TableRow wdr = new TableRow(getApplicationContext());
		// Moves c to the Sunday of its week. Adding one day per pass then gives labels from Sunday
		// to Saturday, each named from the weekday c actually holds.
		c.set(Calendar.DAY_OF_WEEK, 1);
		for(int wdn = 0; wdn < 7; wdn++)
		{
			TextView dl = new TextView(getApplicationContext());
			UiHelper.setTextViewAppearance(a, dl, R.style.dataForm_labelStyle);
			dl.setContentDescription("dy"+wdn);
			dl.setPadding(0, 0, 0, 0);
			if(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 
				dl.setTextColor(UiHelper.getColorFromAttr(a, R.attr.textRedColor));
			else dl.setTextColor(UiHelper.getColorFromAttr(a, R.attr.textWhiteColor));
			dl.setGravity(Gravity.CENTER);
			switch(c.get(Calendar.DAY_OF_WEEK))
			{
			case 1: dl.setText(getApplicationContext().getString(R.string.text_weekday_Sun)); break;
			case 2: dl.setText(getApplicationContext().getString(R.string.text_weekday_Mon)); break;
			case 3: dl.setText(getApplicationContext().getString(R.string.text_weekday_Tue)); break;
			case 4: dl.setText(getApplicationContext().getString(R.string.text_weekday_Wed)); break;
			case 5: dl.setText(getApplicationContext().getString(R.string.text_weekday_Thu)); break;
			case 6: dl.setText(getApplicationContext().getString(R.string.text_weekday_Fri)); break;
			case 7: dl.setText(getApplicationContext().getString(R.string.text_weekday_Sat)); break;
			}
			c.add(Calendar.DAY_OF_WEEK, 1);
			wdr.addView(dl, lpd);
		}
		daysTable.addView(wdr, lpt); 
		c.set(Calendar.YEAR, today.get(Calendar.YEAR));
		c.set(Calendar.MONTH, today.get(Calendar.MONTH));
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 1);
		// rewind to the Sunday that starts the first grid row
		while(c.get(Calendar.DAY_OF_WEEK) != 1)c.add(Calendar.DAY_OF_MONTH, -1);
		// True while the walked cells still come before the 1st. Such cells get no text, no click
		// handler and no appointment query.
		boolean firstDynamic = true;
		for(int dy=0; dy < 52; dy++) 
		{
			// Example: if the 1st is a Wednesday, start_day is 4. Cells 0 to 2 are the
			// Sunday-to-Tuesday placeholders, and at cell 3 the weekday matches, so the flag turns
			// false for good. Matching on weekday alone is enough because c starts at most six
			// days before the 1st.
			if (c.get(Calendar.DAY_OF_WEEK) == start_day) firstDynamic = false;
			if(dy%7 == 0) 
			{ 
			   // At dy 0, wdr still refers to the header row, which was already added. So only
			   // later full rows are added here, before a fresh row replaces them.
			   if(dy > 0) daysTable.addView(wdr, lpt);
			   wdr = new TableRow(getApplicationContext());			   
			   wdr.setPadding(tbr_ct_m, tbr_ct_m, tbr_ct_m, tbr_ct_m);				   
			}
			DayCell dl = new DayCell(getApplicationContext(), 
					c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			UiHelper.setTextViewAppearance(a, dl, R.style.dataForm_labelStyle);
			dl.setTextColor(0xFFFFFFFF);
			dl.setPadding(0, 0, 0, 0);
			if(!firstDynamic)
			{
				boolean isToday = ((c.get(Calendar.YEAR) == n_y)
						&&(c.get(Calendar.MONTH) == n_m)
						&&(c.get(Calendar.DAY_OF_MONTH) == n_d));
				if(isWeekdayShown(c.get(Calendar.DAY_OF_WEEK)))
				{
					if(!isToday)
					{
						dl.setBackgroundResource(UiHelper.getResourceIdFromAttr(a, R.attr.datePickerDay_drawable));
						dl.setTextColor(UiHelper.getColorFromAttr(a, R.attr.textWhiteColor));
					}
					else
					{
						dl.setBackgroundResource(UiHelper.getResourceIdFromAttr(a, R.attr.datePickerToday_drawable));
						dl.setTextColor(UiHelper.getColorFromAttr(a, R.attr.datePickerTDtextColor));
						dl.setTypeface(null, Typeface.BOLD);
					}
				}
				else
				{
					if(!isToday)
					{
						dl.setBackgroundResource(UiHelper.getResourceIdFromAttr(a, R.attr.datePickerDisabledDay_drawable));
						dl.setTextColor(UiHelper.getColorFromAttr(a, R.attr.textWhiteColor));
					}
					else
					{
						dl.setBackgroundResource(UiHelper.getResourceIdFromAttr(a, R.attr.datePickerDisabledToday_drawable));
						dl.setTextColor(UiHelper.getColorFromAttr(a, R.attr.datePickerTDtextColor));
						dl.setTypeface(null, Typeface.BOLD);
					}
				}
				boolean hasAppointments = countAppointments(c.get(Calendar.YEAR),
						                                    c.get(Calendar.MONTH),
						                                    c.get(Calendar.DAY_OF_MONTH)) > 0;
 
				// Overrides the text colours chosen above: yellow when at least one appointment in
				// the OK state exists on that day, light grey otherwise. The bold face for today
				// remains.
				dl.setTextColor(hasAppointments ? 0xFFFFFF00 : 0xFFCCCCCC);				
				// Reads the date from the tapped DayCell, because c has moved past this day by the
				// time of the click. The month goes out as Calendar's 0-based value, with a fixed
				// 12:00 time.
				dl.setOnClickListener(new OnClickListener() {
					@Override public void onClick(View v) { 
						Intent mIntent = new Intent();
						DayCell dlsrc = (DayCell)v;
						mIntent.putExtra("to_year",dlsrc.year);
						mIntent.putExtra("to_month",dlsrc.month);
						mIntent.putExtra("to_day",dlsrc.day);
						mIntent.putExtra("to_time","12:00");
						setResult(RESULT_OK, mIntent);
						closeActivity();
					}
				});
			}
			else dl.setBackgroundColor(0x112233);
			dl.setGravity(Gravity.CENTER);
			if(!firstDynamic) dl.setText("" + c.get(Calendar.DAY_OF_MONTH));
			wdr.addView(dl, lpd);
			// Example: a 30-day month starting on Wednesday gives 3 placeholders plus 30 days, 33
			// cells in all. When c steps into the next month, the loop breaks with a 5-cell row
			// pending, which the addView after the loop adds. The bound of 52 is never reached.
			int day_set = c.get(Calendar.MONTH);
			c.add(Calendar.DAY_OF_MONTH, 1);
			if(!firstDynamic)
				if(c.get(Calendar.MONTH) != day_set) break;
		}
		daysTable.addView(wdr, lpt); 
		daysTable.refreshDrawableState();
	}

	/**
	 * The setting lists day numbers separated by commas, with Monday as 1 and Sunday as 7. Sunday
	 * (Calendar value 1) is first turned into 8, and each weekday is compared as dyi - 1, so
	 * Monday (2) matches token 1. An empty setting enables no weekday, and a non-numeric token
	 * makes parseInt throw.
	 */
	private boolean isWeekdayShown(int dyi)
	{
		String dys = appSettings.getAsString(getApplicationContext().getResources().getString(R.string.app_cfg_param_show_days));
		if(dys.length() == 0) return false;
		boolean isDayShown=false;
		for( String token : dys.split(",") )
		{
		    if(dyi == 1) dyi = 8;
		    if(Integer.parseInt(token) == dyi - 1)
		    {
		    	isDayShown = true;
		    	break;
		    }
		}
		return isDayShown;
	}

	/**
	 * Tries the step on a copy first, so today stays unchanged when the target year falls outside
	 * 1970 to 2100. The result is false in every case.
	 */
	private boolean shiftMonth(View v) {
		int incr = 1;
		if(v.getId() == R.id.date_arr_left) incr = -1;
		Calendar detectCalnd = Calendar.getInstance();
		detectCalnd.setTimeInMillis(today.getTimeInMillis());
		detectCalnd.add(Calendar.MONTH, incr);
		if((detectCalnd.get(Calendar.YEAR)<1970)||(detectCalnd.get(Calendar.YEAR)>2100))
		{
			return false;
		}
		today.add(Calendar.MONTH, incr);
		((TextView)findViewById(R.id.date_buttonH)).setText(
				DateTimeFormats.formatMonthAbbrev(today) + " " + today.get(Calendar.YEAR));
		buildMonthGrid();
		return false;
	}

	private void closeActivity()
	{
		a.finish();
	}

	/**
	 * Counts appointment rows whose state equals the APPOINTMENT_STATE_OK resource and whose year,
	 * month and day match the arguments. The values are bound as strings through selectionArgs,
	 * and the month is Calendar's 0-based value.
	 */
	int countAppointments(int year, int month, int day)
	{
		 String[] projection = new String[] 
		         {
				   "_id",
				   "" + getResources().getString(R.string.tc_appointment_year),
				   "" + getResources().getString(R.string.tc_appointment_month),
				   "" + getResources().getString(R.string.tc_appointment_day),
				   "" + getResources().getString(R.string.tc_appointment_state)
		         };
		         String selection = 
		           getResources().getString(R.string.tc_appointment_state) + " = ? AND " +
		           getResources().getString(R.string.tc_appointment_year) + " = ? AND " +
			       getResources().getString(R.string.tc_appointment_month) + " = ? AND " +
		           getResources().getString(R.string.tc_appointment_day) + " = ?";
		         String[] selectionArgs = 
		         { 
		        	"" + getResources().getInteger(R.integer.APPOINTMENT_STATE_OK), //APPOINTMENT_STATE_OK 
		           "" + year,   
			       "" + month,
		           "" + day
		         };
		         Cursor xc = dbHelper.getReadableDatabase().query(
		        	getResources().getString(R.string.db_tbl_appointment),
		            projection,
		            selection,
		            selectionArgs,
		            null,
		            null,
		            null,
		            null
		        ); 
		        int i =0;
		        // An empty cursor, where moveToFirst fails, counts as 0. Otherwise getCount gives
		        // the number of matches, and the cursor is then closed.
		        if(xc == null || !xc.moveToFirst())
		        	i=0;
		        else
		        	i = xc.getCount();
		        if(xc != null)
		        	xc.close();
		        return i;
		}
	}
