/*
 * Lists history entries in a RecyclerView, filtered by a time limit and an optional search text.
 * The user can multi-select rows for deletion, open a footer with one entry's details, and edit
 * that entry in ActEditHistoryEntry. reloadList is the central step: it queries EntryStore with
 * historyLimit and initialLimit, applies the search filter and installs a new HistoryAdapter. It
 * runs on resume, after a limit change, after each search edit, after deletions and after a
 * successful edit. The chosen limit is saved in the package's SharedPreferences and read back in
 * onCreate.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.lib.modcsappcommon.DisplayUtils;
import gmin.app.reservations.servant.free.ConfirmDeleteDialog;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.DialogUtils;
import gmin.app.reservations.servant.free.EntryStore;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.RowValues;
import gmin.app.reservations.servant.free.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ActHistoryLog extends Activity {

// REM: - privat section -----------------------------------------------------
	private Activity activity=this;
	private ReservationDb dbHelper;
	private Handler handler;
	
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Replaced on every reload; the delete button and confirmCallback cast it to HistoryAdapter to
	 * read the selection.
	 */
	private RecyclerView.Adapter adapter;
	
	/**
	 * Null or empty means no filter. Otherwise it is set only from search input of two or more
	 * characters.
	 */
	private String searchText=null;
	
	/**
	 * Identifies results from ActEditHistoryEntry in onActivityResult.
	 */
	final private int requestCodeEdit=6895;
	private boolean refreshPending=false;
	
	/**
	 * Codes 1 to 5 select today, 2 days, 7 days, a month or all, as set in limitMenuCallback and
	 * mapped to icons in updateLimitIcon; the default is 3.
	 */
	private int historyLimit=3; // 0d 2d 7d(init) 30d all
	/**
	 * Passed to EntryStore together with historyLimit, and replaced by the "md" intent extra when
	 * one is present.
	 */
	private int initialLimit=3;
	
// REM: - private methods ----------------------------------------------------
	Handler.Callback confirmCallback=new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			// On OK each selected id is deleted in turn, then the list is rebuilt so the removed
			// rows disappear.
			if(msg.arg1==R.id.ok_btn) { 
				// REM: all selected id's
				List<Long> toDelIds=((HistoryAdapter)adapter).getSelectedIds();
				for(long toDelId : toDelIds) {
					EntryStore.deleteEntry(toDelId, activity, dbHelper);
				}
				reloadList();
			} 
			
			return(false);
		}
	};
	
	private void reloadList() {
		
		updateLimitIcon();
		
		SharedPreferences sPref=this.getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		ArrayList<HistoryEntry> providers=new ArrayList<HistoryEntry>();
		List<RowValues> rows=null;
		int ix=0;
		Calendar cal=Calendar.getInstance();
		
		// The query already applies the time limit; the search below filters only within its
		// result.
		rows=EntryStore.getEntries(activity, dbHelper, historyLimit, initialLimit);
		for(RowValues rv : rows) {
			boolean add=true;
			// With a search text, a row is kept if the text occurs in its title, resource,
			// employee, participant names, description, progress or closing comment.
			// String.contains makes the match case-sensitive.
			if(searchText!=null && !searchText.isEmpty()) {
				
				add=false;
				if(rv.getValues().getAsString(getString(R.string.tc_hist_title))!=null &&
				   rv.getValues().getAsString(getString(R.string.tc_hist_title)).contains(searchText)) add=true;

				if(rv.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text))!=null &&
				   rv.getValues().getAsString(getString(R.string.tc_hist_rsv_resource_text)).contains(searchText)) add=true;
				if(rv.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text))!=null &&
				   rv.getValues().getAsString(getString(R.string.tc_hist_rsv_employee_text)).contains(searchText)) add=true;
				// REM: participants
				if(rv.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text))!=null &&
				   !rv.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)).isEmpty()) {
					String partsStr="";
					// Participant ids are parsed from the stored text and resolved to display
					// names joined with ", ", so the search can match any one name.
					List<Long> parts=AppointmentDao.parseIdList(rv.getValues().getAsString(getString(R.string.tc_hist_rsv_participants_text)));
					for(long part : parts) {
						String partFullName=UserRepository.getDisplayName(activity, dbHelper, part, 2);
						if(partFullName!=null && !partFullName.isEmpty()) {
							if(!partsStr.isEmpty()) partsStr=partsStr+", ";
							partsStr=partsStr+partFullName;
						}
					}
					if(partsStr.contains(searchText)) add=true;
				}
				// REM: getsearchdata
				if(rv.getValues().getAsString(getString(R.string.tc_hist_desc))!=null &&
				   rv.getValues().getAsString(getString(R.string.tc_hist_desc)).contains(searchText)) add=true;
				if(rv.getValues().getAsString(getString(R.string.tc_hist_progress))!=null &&
					rv.getValues().getAsString(getString(R.string.tc_hist_progress)).contains(searchText)) add=true;
				if(rv.getValues().getAsString(getString(R.string.tc_hist_closing_comment))!=null &&
				   rv.getValues().getAsString(getString(R.string.tc_hist_closing_comment)).contains(searchText)) add=true;
				
			}
	
			// REM: list
			if(add) {
				String closingText=rv.getValues().getAsString(getString(R.string.tc_hist_closing_comment));
				// Comments longer than 50 characters are cut to 47 characters plus "...", so the
				// shown text is exactly 50 characters long. For example, a 60-character comment
				// shows its first 47 characters and three dots.
				if(closingText!=null && closingText.length()>50) closingText=closingText.substring(0, 47)+"...";
				// ix counts only kept rows, so each insert lands at the end and the list keeps the
				// store's order. The fifth argument is always an empty string.
				providers.add(ix, new HistoryEntry(rv.getRowId(), 
												   rv.getValues().getAsLong(getString(R.string.tc_hist_rsv_from_ts)),
												   rv.getValues().getAsLong(getString(R.string.tc_hist_complete_ts)),
												   rv.getValues().getAsString(getString(R.string.tc_hist_title)), 
												   "", 
												   closingText));
				// REM: update position for new insert
				ix++;
			}
		}
		
		adapter=new HistoryAdapter(this, dbHelper, providers);	
		if(adapter==null) return;

		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Fills the bottom info panel for one entry and makes it visible; if the entry is missing, the
	 * panel is left untouched. The edit button hides the panel before launching the editor, and
	 * onActivityResult reloads the list on RESULT_OK.
	 */
	public void showFooter(final long entryId) {
		
		ContentValues cv=EntryStore.getEntryValues(entryId, activity, dbHelper);
		if(cv==null) return;
		adjustFooterHeight();
		
		Calendar cal=Calendar.getInstance();
		// Precondition: the entry has a completion timestamp, since a null value would fail on
		// unboxing here.
		cal.setTimeInMillis(cv.getAsLong(getString(R.string.tc_hist_complete_ts)));
		((TextView)findViewById(R.id.fotter_ib_tv1)).setText(DateTimeFormats.formatFullDate(activity, cal));
		String closingComment=cv.getAsString(getString(R.string.tc_hist_closing_comment));
		// An empty or null comment hides its text view with GONE, so the view takes no space in
		// the panel.
		if(closingComment==null || closingComment.isEmpty()) {
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setText("");
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.GONE);
		}
		else {
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setText(closingComment);
			((TextView)findViewById(R.id.fotter_closing_comment_tv)).setVisibility(View.VISIBLE);
		}
	
		(new FooterPanel()).showFooter(activity, dbHelper, entryId);
		
		// The listener is replaced on each call, so it opens the entry shown most recently.
		findViewById(R.id.fotter_edit_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
				Intent editIntent=new Intent(activity, ActEditHistoryEntry.class);
				editIntent.putExtra("id", entryId);
				startActivityForResult(editIntent, requestCodeEdit);
			}
		});

		findViewById(R.id.fotter_infobar_rl).setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the list's minimum width to the screen width minus the dialog margin on both sides.
	 * Example: a 1080 px screen with a 16 px margin gives 1048. A width of 10 or less is skipped.
	 */
	private void adjustListWidth() {
		// REM: List master dialog width
		int screenWidth=DisplayUtils.getScreenWidth(activity);
		if(screenWidth>10) findViewById(R.id.rows_recycler_view).setMinimumWidth(screenWidth-2*(getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin)));
	}
	
	/**
	 * Gives the footer 40% of the screen height, both as its minimum and as its layout height.
	 * Example: 2000 px gives 800. A height of 20 or less is skipped.
	 */
	private void adjustFooterHeight() {
		int screenHeight=DisplayUtils.getScreenHeight(activity);
		if(screenHeight>20) findViewById(R.id.fotter_infobar_rl).setMinimumHeight((int) (screenHeight*0.4f));
		if(screenHeight>20) findViewById(R.id.fotter_infobar_rl).getLayoutParams().height=(int) (screenHeight*0.4f);
	}
	 
// REM: - limitMenuCallback---------------------------------
	final Handler.Callback limitMenuCallback=new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			
			// Any other arg1 leaves historyLimit unchanged, but the value is still saved and the
			// list reloaded.
			switch(msg.arg1) {
				case R.id.limit_today: historyLimit=1; break; // 0d
				case R.id.limit_in2days: historyLimit=2; break; // 2d
				case R.id.limit_in7days: historyLimit=3; break; // 7d
				case R.id.limit_inMonth: historyLimit=4; break; // 1m
				case R.id.limit_all: historyLimit=5; break; // all
			}
			
			// commit writes synchronously. A failure is swallowed, and the new limit still applies
			// in memory for this screen.
			try {
				SharedPreferences sPref=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor sPrefEd=sPref.edit();
				sPrefEd.putInt(getString(R.string.appShPref_viewHistoryLogLen), historyLimit);
				sPrefEd.commit();
			}
			catch(Exception e) { } 
			
			updateLimitIcon();
			reloadList();
			return(true);
		}
	};

	/**
	 * Shows the current limit as the top-right button's icon; an out-of-range value leaves the
	 * button as it was.
	 */
	private void updateLimitIcon() {
		
		int mdIcon=-1;
		switch(historyLimit) {
			case 1: mdIcon=R.attr.ic_listlen_0d_drawable; break; // 0d
			case 2: mdIcon=R.attr.ic_listlen_2d_drawable; break; // 2d
			case 3: mdIcon=R.attr.ic_listlen_7d_drawable; break; // 7d
			case 4: mdIcon=R.attr.ic_listlen_30d_drawable; break; // 1m
			case 5: mdIcon=R.attr.ic_listlen_all_drawable; break; //all
		}
		if(mdIcon==-1) return;
		
		// Icons are resolved from theme attributes, so they follow the theme applied in onCreate.
		findViewById(R.id.top_right_btn).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.todoRowBackground));
		findViewById(R.id.top_right_btn).setClickable(false);
		((ImageView)findViewById(R.id.top_right_btn)).setImageResource(UiHelper.getResourceIdFromAttr(activity, mdIcon));
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result other than RESULT_OK, such as a cancelled edit, skips the reload. A deletion
		// in the editor returns RESULT_OK and therefore reloads.
		if(resultCode!=RESULT_OK) return;		
		
		if(requestCode==requestCodeEdit) {
			// REM: pending refresh
			reloadList();
		}
	}	

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes both sizes from the new screen dimensions. Android calls this only for
        // configuration changes the activity declares it handles itself.
        adjustListWidth();
    	adjustFooterHeight();
    }
	
// REM: - protected methods --------------------------------------------------
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);

        UiHelper.applyThemeFromPrefs(activity);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_history_log);
        
        // The footer starts hidden until showFooter opens it.
        findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
        
        dbHelper=new ReservationDb(this.getApplicationContext());
		handler=new Handler();
		refreshPending=false;
		
		// -- listlength / time-interval --
		if(getIntent()!=null && getIntent().hasExtra("md")) initialLimit=getIntent().getIntExtra("md", 3);
		// A stored limit overrides the default of 3; initialLimit from the intent is kept apart
		// and only passed to the query.
		try {
			SharedPreferences sPref=getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			historyLimit=sPref.getInt(getString(R.string.appShPref_viewHistoryLogLen), 3); // 0d 2d 7d 30d all
		}
		catch(Exception e) { }
		updateLimitIcon();		
		// The list is first filled in onResume, which runs after onCreate, not here.
		layoutManager=new LinearLayoutManager(this);
		
        recyclerView=(RecyclerView)findViewById(R.id.rows_recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        
       	findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
       	    @Override
       	    public void onClick(View v) {
       	    	// limitMenuCallback reads the pressed button's id from msg.arg1 and compares it
       	    	// with these ids.
       	    	DialogUtils.showOptionsDialog(activity, limitMenuCallback, R.layout.todo_limit_dlg, new int[] { R.id.limit_today,R.id.limit_in2days,R.id.limit_in7days,R.id.limit_inMonth,R.id.limit_all,R.id.dlg_cancel_btn  }, activity.getString(R.string.text_Limit), Gravity.CENTER);
       	   }
       	});
        /// Search text watcher ..
        ((EditText)findViewById(R.id.search_etv)).addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            	if(s.toString()==null) return;
            	// Input shorter than two characters clears the filter to an empty string, so a
            	// single letter shows the full list. Every keystroke reruns the whole query.
            	if(s.toString().length()>=2) searchText=s.toString();
            	else searchText="";
            	reloadList();
            }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before,int count) { }
        });
       	findViewById(R.id.top_right_btn).setOnClickListener(new View.OnClickListener() {
       	    @Override
       	    public void onClick(View v) {
       	    	// REM: - history multiselect delete ---------
       	    	if(((HistoryAdapter)adapter).hasSelected()) {
       	    		// Confirmation is asked only when at least one row is selected; with no
       	    		// selection the tap does nothing.
       	    		ConfirmDeleteDialog.showConfirmDialog(v, "?", confirmCallback, false);
       	    	}
       	    }
       	});
        
	}
			
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back first closes an open footer and stops there. Only with the footer hidden does it
		// finish with RESULT_OK.
		if(keyCode==KeyEvent.KEYCODE_BACK) {			
			if(findViewById(R.id.fotter_infobar_rl).getVisibility()==View.VISIBLE) {
				findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
				return(false);
			}
			else {
				setResult(RESULT_OK);     
				this.finish();
			}			
		}
		
		// Every key, including Back with the footer hidden, reaches super, but false is returned
		// whatever super decides.
		super.onKeyDown(keyCode, event);
		return(false);
	}

	@Override
	protected void onPause() {		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on every resume picks up changes made elsewhere, in addition to the reload in
		// onActivityResult.
		reloadList();		
		adjustListWidth();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

// REM: end protected methods ------------------------------------------------
}
