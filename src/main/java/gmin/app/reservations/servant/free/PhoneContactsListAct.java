/*
 * Lists the phone contacts returned by ContactsHelper.getUnlinkedContacts as checkable rows under
 * a select-all row, and imports the ticked ones as users. onStart runs ContactsLoadTask, which
 * fills contactRows in the background and builds the rows in onPostExecute. OK runs
 * ContactImportTask: its onPreExecute gathers the checked ids from the views into
 * selectedContactIds, then doInBackground inserts them and the activity finishes. A progress
 * overlay is shown while either task runs, and a permission grant restarts the activity.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PhoneContactsListAct extends Activity {
	private static Dialog progressDialog;
		Activity a = this;
		ReservationDb dbHelper = null;

		@Override
		public void onCreate(Bundle instance) { super.onCreate(instance);
			
			UiHelper.applyThemeFromPrefs(a);			
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.fm_layout);
			dbHelper = new ReservationDb(getApplicationContext());
			((TextView) findViewById(R.id.fm_path)).setText(a.getString(R.string.text_cp2phone_contacts));
			// The try means a layout lacking add_btn does not stop onCreate.
			try{ findViewById(R.id.add_btn).setVisibility(View.GONE); }catch(Exception e){}
			findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					finish();
				}		
			});
			
			findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					new ContactImportTask().execute();
				}		
			});
			// Request code 1; the outcome comes back through onRequestPermissionsResult.
			PermissionHelper.requestPermissions(this, hnd, 1);
		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			if (dbHelper != null)
				dbHelper.close();
			
			// Hides the progress overlay, which a running task may have left visible.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);				
		}

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			int permCode = PermissionHelper.onPermissionsResult( 
					this, 
		            hnd, 
		            requestCode, 
		            permissions, 
		            grantResults);
			// When PermissionHelper reports 0, the activity waits 400 ms. It then finishes and
			// starts a new instance of itself with FLAG_ACTIVITY_NEW_TASK and a fade, so the list
			// loads again.
			if (permCode == 0) {
				// restart the activity once the permission is granted
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						a.setResult(RESULT_OK);
						a.finish();
						a.startActivity(new Intent(a, a.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						a.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					}					
				}, 400);
			}
		}
		
		Handler hnd = new Handler();			
		/**
		 * Each entry is parsed as a display name followed by cxn: and a numeric contact id.
		 * ContactsLoadTask writes it in the background, and showContacts reads it on the UI
		 * thread. It stays null if no load has succeeded.
		 */
		private String[] contactRows;

		/**
		 * Ids of the ticked contacts, collected on the UI thread before an import starts.
		 */
		private volatile List<Integer> selectedContactIds = new ArrayList<Integer>();

		private class ContactsLoadTask extends AsyncTask<Void, Integer, Void> {			
			@Override protected void onPreExecute() {
				
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);				
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// wait needs the task's own monitor, hence the synchronized block. Nothing
					// calls notify, so five 150 ms waits (i runs 0 to 4) delay the query by about
					// 750 ms.
					synchronized (this) {
						for(int i=0; i<=4 ; i++) {
							wait(150);
						}				
						contactRows = ContactsHelper.getUnlinkedContacts(a, dbHelper);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... progress) {
				reportProgress(progress);
			}			
			
			@Override
			protected void onPostExecute(Void result) {
				showContacts(result);
			}
			
			protected void reportProgress (Integer... progress) {
			}
			
			/**
			 * Runs on the UI thread. It replaces every view in data_rows, so each reload drops
			 * earlier ticks.
			 */
			protected void showContacts (Void result) {
				// Looks up the platform btn_check drawable by name; getIdentifier gives 0 when no
				// such resource exists.
				int ckbox = android.content.res.Resources.getSystem().
					getIdentifier("btn_check", "drawable", "android");
			
				int txtClr = UiHelper.getColorFromAttr(a, R.attr.textWhiteColor);
				LinearLayout ld = (LinearLayout) findViewById(R.id.data_rows);
				ld.removeAllViews();
				LinearLayout.LayoutParams lp;		
				lp = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						(int) (1.07f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
					  );
				lp.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						      0, 
						      getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
						      0);
				lp.gravity = Gravity.CENTER_VERTICAL;
				LinearLayout.LayoutParams lpi = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						(int) (1.0f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
					  );
				lpi.setMargins(0, 
					      0, 
					      getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
					      0);
				lpi.gravity = Gravity.CENTER_VERTICAL;
				LinearLayout.LayoutParams lppush = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, 
						(int) (1.0f * getResources().getDimensionPixelSize(R.dimen.edit_text_height))
					  );
				lppush.setMargins(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
					      0, 
					      getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
					      0);
				lppush.gravity = Gravity.CENTER_VERTICAL;
				// Nothing to list, so the overlay is hidden and even the select-all row is left
				// out.
				if(contactRows == null) {
					findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);				
					return;
				}
				// The select-all row goes in first, at index 0, above the contact rows added
				// below.
				addContactRows(lpi);
				for(int rndx = 0; rndx < contactRows.length; rndx++) {
					// Skips entries without cxn:, and those where it sits at position 0 with no
					// name before it. Example: "Name cxn:42" yields id 42 and the trimmed name
					// Name. A non-numeric id makes parseInt throw.
					if(contactRows[rndx].indexOf("cxn:")<=0) continue;
					Integer contactId = Integer.parseInt(contactRows[rndx].substring( 
							contactRows[rndx].indexOf("cxn:")+4,
							contactRows[rndx].length())); 
					String displayName = contactRows[rndx].substring( 
							0,
							contactRows[rndx].indexOf("cxn:")).trim();			
					LinearLayout lnr = new LinearLayout(a);					
					lnr.setOrientation(LinearLayout.HORIZONTAL);
					int pad_left = 1*a.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding); 
					lnr.setPadding(pad_left, 0, 0, 0);				
					// Create the CheckBox.
					ContactCheckBox contactCheckBox = new ContactCheckBox(getApplicationContext(), contactId);
					contactCheckBox.setPadding(0, 0, 0, 0);
					contactCheckBox.setButtonDrawable(ckbox);
					lnr.addView(contactCheckBox, lpi);
			        TextView tv = new TextView(getApplicationContext());
			        tv.setContentDescription("cn_"+rndx);
			        tv.setText(displayName);
			        UiHelper.setTextViewAppearance(a, tv, R.style.dataForm_labelStyle);
			        tv.setTextColor(txtClr);
			        // The alpha byte is zero, so the label background is transparent.
			        tv.setBackgroundColor(0xCCCCCC);
			        int l_pad = 2*a.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding); 
			        tv.setPadding(l_pad, 0, 0, 0);
			        tv.setGravity(Gravity.CENTER_VERTICAL);
					lnr.addView(tv, lppush);		
					ld.addView(lnr, lp);
				}
				ld.invalidate();
				findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);				
			}
	}	
	
	private class ContactImportTask extends AsyncTask<Void, Integer, Void> {			
		@Override protected void onPreExecute() {
			// Checkbox states are read here, on the UI thread, before doInBackground starts. The
			// volatile field hands the list to the worker thread.
			selectedContactIds = collectSelectedContactIds();
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);				
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A fixed 1.1 s pause before importing, during which the overlay stays visible.
			try { Thread.sleep(1100); } catch (Exception e) {}
			try {
				synchronized (this) {
					importSelectedContacts();	
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}			
		
		@Override
		protected void onPostExecute(Void result) {
			onImportFinished(result);
		}		
		
		protected void onImportFinished (Void result) {
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);				
			a.finish();
		}
	}
	
	/**
	 * A CheckBox that remembers its row's contact id; the select-all box carries -1.
	 */
	class ContactCheckBox extends CheckBox {
		private int contactId;

		public ContactCheckBox(Context context, int contactId) {
			super(context);
			this.contactId = contactId;			
		}

		int getContactId() {
			return contactId;
		}
	}	
	
	/**
	 * Builds the header row, a select-all checkbox beside a button with a transparent background,
	 * and inserts it at the top of data_rows.
	 */
	private void addContactRows(LinearLayout.LayoutParams lpi) {
		LinearLayout ld = (LinearLayout) findViewById(R.id.data_rows);
		// Select/Unselect whole set
		LinearLayout lnr = new LinearLayout(a);					
		lnr.setOrientation(LinearLayout.HORIZONTAL);
		lnr.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		int pad_left = a.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding) +
                       a.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin); 
		lnr.setPadding(pad_left, 0, 0, 0);				
		// Create the CheckBox.
		ContactCheckBox contactCheckBox = new ContactCheckBox(getApplicationContext(), -1);
		contactCheckBox.setPadding(0, 0, 0, 0);
		contactCheckBox.setButtonDrawable(
				android.content.res.Resources.getSystem().
				getIdentifier("btn_check", "drawable", "android"));	
		lnr.addView(contactCheckBox, lpi);
		Button button = new Button(getApplicationContext());
		button.setBackgroundColor(0xCCCCCC);
		lnr.addView(button, lpi);		
		ld.addView(lnr, 0);		
		// Ticking or clearing the header box gives every ContactCheckBox in data_rows the same
		// state, itself included. CompoundButton.setChecked with an unchanged state does not fire
		// the listener again, so this does not recurse.
		contactCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				for(int rowIndex=0; rowIndex<((LinearLayout) findViewById(R.id.data_rows)).getChildCount(); rowIndex++) {
					if(!(((LinearLayout) findViewById(R.id.data_rows)).getChildAt(rowIndex) instanceof LinearLayout))
						continue;
					LinearLayout currRow = (LinearLayout) ((LinearLayout) findViewById(R.id.data_rows)).getChildAt(rowIndex);
					for(int componentIndex = 0; componentIndex<currRow.getChildCount(); componentIndex++){
						if(!(currRow.getChildAt(componentIndex) instanceof ContactCheckBox)) continue;
						try {
							ContactCheckBox contactCheckBox = (ContactCheckBox)(currRow.getChildAt(componentIndex));
							contactCheckBox.setChecked(isChecked);
						}
						catch (Exception e) {
						}
					}
				}
			}
		});
	}
	
	/**
	 * Inserts one user per collected contact id, reusing cv after clearing it. Every detail field is
	 * trimmed, so the details must carry non-null fn, nm, tn, em and ad. The group id is set only
	 * when a non-empty default servant exists.
	 */
	private List<Integer> collectSelectedContactIds() {
		List<Integer> ids = new ArrayList<Integer>();
		LinearLayout ld = (LinearLayout) findViewById(R.id.data_rows);
		for(int rowIndex=0; rowIndex<ld.getChildCount(); rowIndex++) {
			if(!(ld.getChildAt(rowIndex) instanceof LinearLayout))
				continue;
			LinearLayout currRow = (LinearLayout) ld.getChildAt(rowIndex);
			for(int componentIndex = 0; componentIndex<currRow.getChildCount(); componentIndex++){
				if(!(currRow.getChildAt(componentIndex) instanceof ContactCheckBox)) continue;
				ContactCheckBox contactCheckBox = (ContactCheckBox)(currRow.getChildAt(componentIndex));
				// The select-all box (id -1) is no contact.
				if(contactCheckBox.isChecked() && contactCheckBox.getContactId() >= 0)
					ids.add(contactCheckBox.getContactId());
			}
		}
		// An empty list is valid: the import then inserts nothing and the activity still finishes.
		return ids;
	}

	/**
	 * Runs on the worker thread and reads only the list captured in onPreExecute, never the views.
	 * Each id is inserted on its own through UserRepository.insertUser.
	 */
	private void importSelectedContacts() {
		ContentValues cv = new ContentValues();
		List<Integer> ids = selectedContactIds;
		for(int idIndex=0; idIndex<ids.size(); idIndex++) {
			{
				int contactId = ids.get(idIndex);
				{
					ContentValues details = ContactsHelper.getContactDetails(a, contactId);
					cv.clear();
					cv.put(getResources().getString(R.string.tc_user_phonebook_id) , contactId);
					cv.put(getResources().getString(R.string.tc_user_surname), details.getAsString("fn").trim());
					cv.put(getResources().getString(R.string.tc_user_name), details.getAsString("nm").trim());

					cv.put(getResources().getString(R.string.tc_user_tel_no), details.getAsString("tn").trim());
					cv.put(getResources().getString(R.string.tc_user_email), details.getAsString("em").trim());
					cv.put(getResources().getString(R.string.tc_user_address), details.getAsString("ad").trim());
					// The default servant is looked up again for every contact.
					ContentValues  df = ServantDb.loadDefaultServant(a, dbHelper);
					if((df != null) && (df.size()>0))
						cv.put(getResources().getString(R.string.tc_user_group_id), df.getAsLong(getString(R.string.tc_id)));
					UserRepository.insertUser(cv, a, dbHelper);
				}
			}
		}			
	}
		
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the activity reloads the list and clears all ticks.
		loadContacts();
	}	
	
	private void loadContacts() {
		new ContactsLoadTask().execute();
	}
}
