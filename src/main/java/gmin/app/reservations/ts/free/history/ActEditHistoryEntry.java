/*
 * Edit screen for one history entry, opened with the entry's row id in the "id" extra. It shows
 * the entry's completion date and closing comment, and lets the user pick a new date through
 * DatePickerAct. It then saves both fields through EntryStore, or deletes the entry after
 * confirmation. onCreate wires the buttons and onStart loads the entry whenever the activity
 * starts. completeTime is the state shared by the load, the picker result and the save. Save and
 * delete finish with RESULT_OK, and cancel finishes with RESULT_CANCELED.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.servant.free.ConfirmDeleteDialog;
import gmin.app.reservations.servant.free.DatePickerAct;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.EntryStore;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.UiHelper;

import java.util.Calendar;

public class ActEditHistoryEntry extends Activity {
// REM: Edit die angenommene Historie für Löschen und/oder Korrektur des closingtext
	
// REM: - privat section -----------------------------------------------------

	private Activity activity=this;
	/**
	 * Opened in onCreate on the application context and closed in onDestroy.
	 */
	ReservationDb dbHelper=null;
	Handler handler=null;
	
	/**
	 * Row id taken from the intent; -1 means none was supplied, and the activity then finishes at
	 * once.
	 */
	long entryId=-1;
	/**
	 * Completion time in ms. It stays -1 until loadEntry reads it, after which a picker result can
	 * overwrite it.
	 */
	long completeTime=-1;

// REM: - private methods ----------------------------------------------------

	Handler.Callback okCallback=new Handler.Callback() {
	
// REM: - okCallback------------------------------
		@Override
		public boolean handleMessage(Message msg) {
			// Only the dialog's OK button deletes; any other arg1 leaves the entry and the screen
			// unchanged.
			if(msg.arg1==R.id.ok_btn) { 
				// REM: Historienentry löschen
				EntryStore.deleteEntry(entryId, activity, dbHelper);				
				// REM: Refresh
				setResult(RESULT_OK);
				ActEditHistoryEntry.this.finish();
			} 
			
			return(false);
		}
	};
	
	/**
	 * Fills the header date, the comment field and the footer from the stored row. If EntryStore
	 * returns null, none of these is filled.
	 */
	private void loadEntry() {
		
		ContentValues cv=EntryStore.getEntryValues(entryId, activity, dbHelper);
		if(cv==null) return;
			
		Calendar cal=Calendar.getInstance();
		// The guard lets a picked date survive the reload that onStart runs on return from the
		// picker. The comment field is likewise filled from the store only on the first load.
		boolean firstLoad=(this.completeTime==-1);
		if(this.completeTime==-1) this.completeTime=cv.getAsLong(getString(R.string.tc_hist_complete_ts));
		cal.setTimeInMillis(this.completeTime);
		((TextView)findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatFullDate(activity, cal));
		
		if(firstLoad) ((EditText)findViewById(R.id.comment_et)).setText(cv.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
		
		(new FooterPanel()).showFooter(activity, dbHelper, this.entryId);
		
		hideKeyboard();
	} 
	
	/**
	 * Writes the comment text and, once loaded, the completion time; btnId is not read. If the
	 * entry never loaded, completeTime stays -1 and only the comment is written.
	 */
	private void saveEntry(int btnId) {

		ContentValues cv=new ContentValues();
		
		// REM: close text
		String txText=((EditText)findViewById(R.id.comment_et)).getText().toString();
		if(txText==null) txText="";
		cv.put(activity.getString(R.string.tc_hist_closing_comment), txText);
		
		// REM: ar time (completeTs)
		if(this.completeTime!=-1) cv.put(activity.getString(R.string.tc_hist_complete_ts), this.completeTime);
		
		EntryStore.updateEntry(entryId, cv, activity, dbHelper);

		hideKeyboard();
		
		setResult(RESULT_OK);
		this.finish();
	}
	
	/**
	 * Hides the soft keyboard only when an EditText has focus; any other focused view leaves the
	 * keyboard as it is.
	 */
	private void hideKeyboard() {
		View v=activity.getCurrentFocus();
	  	if(v!=null && (v instanceof EditText)) {
	  		InputMethodManager imm = (InputMethodManager)activity.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
	  	  	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	  	}
  	}

	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REM: 13926 = date picker request
		if(requestCode==13926 &&
			data!=null && data.hasExtra("to_year") && data.hasExtra("fy") && 
			data.hasExtra("to_month") && data.hasExtra("fm") && 
			data.hasExtra("to_day") && data.hasExtra("fd")) {
			
			// All six extras must be present, though only the to_* values are read. The time is
			// set to 12:01 on the picked day. Seconds and milliseconds keep the values of the
			// current clock from getInstance.
			Calendar tpCal=Calendar.getInstance();
			int yyyy=data.getIntExtra("to_year", -1);
			int mm=data.getIntExtra("to_month", -1);
			int dd=data.getIntExtra("to_day", -1);
			tpCal.set(Calendar.YEAR, yyyy);
			tpCal.set(Calendar.MONTH, mm);
			tpCal.set(Calendar.DAY_OF_MONTH, dd);
			tpCal.set(Calendar.HOUR_OF_DAY, 12);
			tpCal.set(Calendar.MINUTE, 1);
			// Kept only in memory; the stored row changes only when the user presses OK.
			this.completeTime=tpCal.getTimeInMillis();
			((TextView)findViewById(R.id.hdr_label)).setText(DateTimeFormats.formatFullDate(activity, tpCal));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UiHelper.applyThemeFromPrefs(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_edit_history_entry);

		entryId=getIntent().getLongExtra("id", -1);
		
		if(entryId==-1) {
			this.setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// Created after the id check, so an early finish opens no helper; onDestroy's null check
		// covers that case.
		dbHelper=new ReservationDb(this.getApplicationContext());
		handler=new Handler();
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent returnIntent=new Intent();
				setResult(RESULT_CANCELED, returnIntent);     
				finish();
			}
		});
		
		findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ConfirmDeleteDialog.showConfirmDialog(v, "?", okCallback, false);
			}
		});

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveEntry(v.getId());
			}
		});
		
		findViewById(R.id.hdr_label).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens only after a successful load. The current completion date seeds
				// its y, m and d extras, and 13926 routes the result back to onActivityResult.
				if(completeTime==-1) return;
				
				Calendar tpCal=Calendar.getInstance();
				tpCal.setTimeInMillis(completeTime);
				
				Intent pickerIntent=new Intent(getApplicationContext(), DatePickerAct.class);
				pickerIntent.putExtra("svi", R.id.hdr_label);
				pickerIntent.putExtra("y", tpCal.get(Calendar.YEAR));
				pickerIntent.putExtra("m", tpCal.get(Calendar.MONTH));
				pickerIntent.putExtra("d", tpCal.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(pickerIntent, 13926);
			}
		});	 
	}

	@Override
	protected void onDestroy() {
		if(dbHelper!=null) dbHelper.close();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {	
		super.onResume();
	}

	@Override
	protected void onStart() {	
		super.onStart();
		
		// Reloads on every start, including the return from the date picker, so the header and
		// footer show the stored row each time the screen comes back.
		loadEntry();
	}
}
