/*
 * Lists customers from the reservation database as tappable rows and rebuilds the whole list
 * whenever the filter box changes, the activity starts or resumes, the configuration changes or a
 * launched activity returns. filterCustomers parses pipe-separated summary strings, keeps the rows
 * whose first three text fields contain the filter, and colours the matches through
 * highlightMatches. A tapped row either returns its id to the caller (pick mode) or stores its
 * text view in selectedItem and opens a dialog. Every dialog button goes through handleMenuClick,
 * which reads the customer id from selectedItem, so a row must be tapped before any menu action
 * runs.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.lib.modcsappcommon.DisplayUtils;
import gmin.app.reservations.ts.free.shape.TimestampTextView;
import gmin.app.reservations.tiles.free.map.MapCustomersOSMAct;
import gmin.app.reservations.tiles.free.map.MapItemLocationAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class CustomersActivity extends Activity
{
	/**
	 * Request code for the map location screen; onActivityResult does not check request codes, so
	 * this result is handled like any other.
	 */
	private final int locationRequestCode = 12934;
	LinearLayout rowsLayout;
	AutoCompleteTextView filterInput;
	private Handler handler = null;
	/**
	 * Config snapshot read once in onCreate; the popup checks its GSM flag here, while the first
	 * GSM check there reads the store again.
	 */
	static ContentValues settings;
	private ReservationDb dbHelper = null;
	/**
	 * Replaced with fresh summaries from the database on every filterCustomers call.
	 */
	String[] customerData;

	private SettingsStore templateHelper = null;
	Activity activity = this;
	/**
	 * Set from the "ppm" extra; when true a row tap returns the customer id to the caller instead
	 * of opening the menu.
	 */
	private boolean pickMode = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		UiHelper.applyThemeFromPrefs(activity);
		
		getIntent();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.customers_list);
		//
		// extract intent parameters
		//
		if (getIntent() != null && getIntent().hasExtra("ppm"))
		{
			// Defaults to false when the extra is present but not a boolean; the import button is
			// hidden whenever the extra exists.
			pickMode = getIntent().getBooleanExtra("ppm", false);
			// hide options
			findViewById(R.id.import_btn).setVisibility(View.GONE);
		}

		
		// open the database for reading/writing
		dbHelper = new ReservationDb(getApplicationContext());
		templateHelper = new SettingsStore(getApplicationContext());
		// Must run before any popup is shown, because showCustomerItemMenuPopup calls getAsString
		// on this map.
		settings = SettingsStore.readConfigValues(getApplicationContext());
		
		// assign the activity title
		setTitle(getApplicationContext().getResources().getString(R.string.app_name));
		
		// create handler
		handler = new Handler();
		
		
		//----------------------------------------------------------------------------------------
		// set the list of customers
		//----------------------------------------------------------------------------------------
		rowsLayout = (LinearLayout)findViewById(R.id.customerRows_layout);
		
		filterInput = (AutoCompleteTextView)findViewById(R.id.cu_filter_input);
		filterInput.setHint(getApplicationContext().getResources().getString(R.string.text_name_tel_prompt));
		filterInput.addTextChangedListener(new TextWatcher() 
		{ 
	        public void afterTextChanged(Editable s) 
	        {
	        }
	        public void  beforeTextChanged (CharSequence s, int start, int count, int after) 
	        {
	        }
	        public void onTextChanged (CharSequence s, int start, int before, int count) 
	        {
	        	// Every keystroke reloads all summaries and rebuilds every row; unlike onResume,
	        	// the text is passed untrimmed.
	        	filterCustomers(""+s);
	        }
	    });
		
		//----------------------------------------------------------------------------------------
		//
		//Add Buttons to the Top menu bar
		//
		//----------------------------------------------------------------------------------------
		
		// button to show customers on map
		ImageButton addButton = (ImageButton)findViewById(R.id.map_btn);
		// set event handlers to button
		addButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				//
				// show customer locations on map
				//
				Intent intent = new Intent(activity, MapCustomersOSMAct.class);
				// The result is not inspected; coming back only triggers the list refresh in
				// onActivityResult.
				startActivityForResult(intent, 21238);		
			}
		});
		
		// button to add a new customer
		ImageButton addTodoButton = (ImageButton)findViewById(R.id.add_new_btn);
		// set event handlers to button
		addTodoButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				//---------------------------------------------------------------------------------------
				// Call an Activity to edit the new user
				//---------------------------------------------------------------------------------------
				Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
				// user identification
				intent.putExtra("user_db_id", -1);
				// A user_db_id of -1 asks the editor for a new customer; the edit menu action
				// passes an existing id under the same key.
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));
			}
		});
		
		// In pick mode the import button was hidden in the extras step, so it gets no listener.
		if (pickMode == false)
		{
			// button to import phone contacts - set event handlers
			findViewById(R.id.import_btn).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					//---------------------------------------------------------------------------------------
					// Call an Activity to import phone contacts
					//---------------------------------------------------------------------------------------
					Intent intent = new Intent(getApplicationContext(), PhoneContactsListAct.class);
					startActivity(intent);
				}
			});
		}
	}
	
	/**
	 * Colours every case-insensitive occurrence of the filter box text inside the view's current
	 * text. It reads the box directly rather than the filter passed to filterCustomers, and it
	 * leaves the text unstyled when the box is empty or holds fewer than two characters after
	 * trimming. Example: with the filter "an" and the text "Anna Andrews", the lowercased search
	 * finds matches at 0 and 5, and each span covers two characters.
	 */
	private void highlightMatches(TextView textView)
	{
		Spannable spanText = new SpannableString(textView.getText());
        String filterData = ((AutoCompleteTextView)findViewById(R.id.cu_filter_input)).getText().toString();
        if ((filterData == null) || filterData.isEmpty())
            return;
        
        // highlight color - TextGreenColor
		int textColor = UiHelper.getColorFromAttr(activity, R.attr.textGreenColor);

        // A single-character filter would colour too much, so highlighting starts at two non-blank
        // characters; the untrimmed text is still what gets searched.
        if (filterData.trim().length() < 2)
        	return;

        ArrayList<Integer> foundChars = new ArrayList<Integer>();
        /* search for all occurrences */
        int foundIndex = 0;
        foundChars.clear();
        for (int i = 0; i < textView.getText().length(); ) 
        {
            foundIndex = textView.getText().toString().toLowerCase().indexOf(filterData.toLowerCase(), i);
            if (foundIndex >= 0) 
            {
                foundChars.add(foundChars.size(), new Integer(foundIndex));
                spanText.setSpan(new ForegroundColorSpan(textColor), foundIndex, foundIndex + filterData.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Resuming one character after the match start also finds overlapping matches:
                // "aa" in "aaa" is coloured at 0 and at 1.
                i = foundIndex + 1;
            }
            else
            	i = textView.getText().length();
        }

        // Replaces the plain text with the spanned copy; it must run after setText in
        // filterCustomers, because it wraps whatever text is already there.
        textView.setText(spanText);	
	}

	//------------------------------------------------------------------------------
	// filter the list by values from filter input box
	//------------------------------------------------------------------------------
	private void filterCustomers(String data)
	{
		// One params object serves every row added in this pass.
		LinearLayout.LayoutParams rowLayLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		rowLayLP.setMargins(0, 0, 0, 0);
		
		// color box
		LinearLayout.LayoutParams colorBoxLP = new LinearLayout.LayoutParams(
				(int)getResources().getDimensionPixelSize(R.dimen.grpColorBox_w),
				(int)getResources().getDimensionPixelSize(R.dimen.grpColorBox_h));
		colorBoxLP.setMargins((int)getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 0, (int)getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingV) * 1, 0);
		colorBoxLP.gravity = Gravity.CENTER_VERTICAL;

		// Maps the group id in the fifth summary field to the drawable for that row's colour box.
		HashMap<Long, Integer> todoListDrawables = ServantDb.mapIdToIconRes((Context)activity, dbHelper);
		
		// set color to customer text
		int textColor = UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor);
		
		//
		// User table
		//
		customerData = UserDao.loadUserSummaries(getApplicationContext(), dbHelper);
		// Clears the old rows before rebuilding, so each call yields exactly the matching set.
		rowsLayout.removeAllViews();
		
		//
		// get minimum view width to avoid wrong text ellipsis
		// 
		int desiredMinWidth = DisplayUtils.getScreenWidth(activity) 
				- getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 2;
		
		// If loading returns null, the list simply stays empty after removeAllViews.
		if (customerData != null)
		{
			// ".*" matches any value, so an empty filter keeps every row. Otherwise the filter is
			// lowercased, quoted so characters such as "." or "+" match literally, and wrapped so
			// it matches anywhere in the field.
			String txtFilter = ".*";
			if (data != "")
				txtFilter = ".*" +  Pattern.quote(data.toLowerCase()) + ".*";
			for(String customer : customerData)
			{
				// A summary is "id|text1|text2|text3[|groupId]". Lines with fewer than four fields
				// are skipped, and a missing or bad group id only leaves the colour box without a
				// background.
				String[] fields = customer.split("[|]");
				if (fields.length >= 4)
				{
					// filter values
					long tsId = -1;
					try
					{
						tsId = Long.parseLong(fields[0]);
					}
					catch(Exception E) {}

					// An id that fails to parse stays at -1, so the row is skipped.
					if (tsId < 0)
						continue;

					// The row is kept if any of the three text fields, lowercased, contains the
					// filter.
					if (fields[1].toLowerCase().matches(txtFilter) 
							|| fields[2].toLowerCase().matches(txtFilter)
							|| fields[3].toLowerCase().matches(txtFilter))
					{
						// Final copy so the click listener can return it in pick mode.
						final long identification = tsId;
						// colored box
						final View colorBox = new View(activity);
						colorBox.setClickable(false);
						try
						{
							colorBox.setBackgroundResource(
									todoListDrawables.get(Long.parseLong(fields[4].trim())));
						}
						catch(Exception E)
						{ }
						
						// customer row
						final LinearLayout rowLayout = new LinearLayout(activity);
						rowLayout.setOrientation(LinearLayout.HORIZONTAL);
						
						rowLayout.setBackgroundResource(
								UiHelper.getResourceIdFromAttr(activity, R.attr.todoRowBackground));
						rowLayout.setOnClickListener(new View.OnClickListener() 
						{
							public void onClick(View v) 
							{
								// In normal mode, finds the row's TimestampTextView, remembers it
								// as selectedItem for handleMenuClick and
								// onRequestPermissionsResult, then opens the menu.
								if (pickMode == false)
								{
								
									// get the first timestamp text view
									for (int i = 0; i < rowLayout.getChildCount(); i++)
										if (rowLayout.getChildAt(i) instanceof TimestampTextView)
										{
											selectedItem = (TimestampTextView)rowLayout.getChildAt(i);
											showCustomerItemMenuPopup(selectedItem);
											return;
										}
								}
								else
								{
									// In pick mode, returns the customer id as "pid" with
									// RESULT_OK and closes this screen.
									Intent data = new Intent();
									data.putExtra("pid", identification);							
									setResult(RESULT_OK, data);							
									finish();
								}
							}
						});

						rowLayout.setPadding(
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
						
						rowLayout.addView(colorBox, colorBoxLP);

						// The display text joins the first two fields and adds " / " plus the
						// third field only when it is not blank. Example: "A", "B", "555" gives "A
						// B  /  555".
						String name = fields[1] + " " + fields[2];
						if (fields.length > 3 && fields[3].trim().isEmpty() == false)
							name+= "  /  " + fields[3];
						// Built with the customer id; the menu actions later read
						// selectedItem.timestamp as the user id for their database lookups.
						TimestampTextView customerItem = new TimestampTextView(getApplicationContext(), identification);
						UiHelper.setTextViewAppearance(activity, customerItem, R.style.dataForm_labelStyle);
						customerItem.setTextColor(textColor);
						
						customerItem.setSingleLine(true);
						customerItem.setGravity(Gravity.CENTER_VERTICAL);

						customerItem.setText(name);
						highlightMatches(customerItem);
						// Tags each row with "cu_" plus the raw id field.
						customerItem.setContentDescription("cu_" + fields[0]);
						
						customerItem.setPadding(
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding), 
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), 
								activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
						
						// The screen width minus both dialog margins is applied only when it
						// exceeds 100 px, so narrow or unknown widths keep the default.
						if (desiredMinWidth > 100)
							rowLayout.setMinimumWidth(desiredMinWidth);
						rowLayout.addView(customerItem);
						
						rowsLayout.addView(rowLayout, rowLayLP);
					}
				}
			}
		}
		rowsLayout.invalidate();
	}
	
	/**
	 * Runs the dialog action for the tapped button, using the customer in selectedItem, then
	 * always dismisses the dialog and returns true, including when an action stops early for
	 * missing contact data.
	 */
	public boolean handleMenuClick(final Dialog dialog, View view)
	{
		switch(view.getId())
		{
			case R.id.edit_btn:
				//---------------------------------------------------------------------------------------
				// Call an Activity to edit the customer
				//---------------------------------------------------------------------------------------
				Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
				// user identification
				intent.putExtra("user_db_id", selectedItem.timestamp);
				startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.ADD_USER_ACTIVITY_ID));

				break;
				
			// Opens the reservation search for this customer under the "cid" extra.
			case R.id.search_btn:
				//----------------------------------------------------------------------------------
				// Search reservations for selected customer
				//----------------------------------------------------------------------------------
				Intent searchIntent = new Intent(getApplicationContext(), SearchReservationActivity.class);
				searchIntent.putExtra("cid", selectedItem.timestamp);
				startActivity(searchIntent);								
				
				break;
		
			case R.id.sms_btn:
			case R.id.call_btn:
			case R.id.email_btn:
				
				//
				// read the customer data
				//
				ContentValues customerValues = UserRepository.loadUser(selectedItem.timestamp, activity, dbHelper);
				if (customerValues == null)
					break;
				String customerTelNo = customerValues.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
				
                // Fills the template's placeholders with the two display-name variants (0 and 1)
                // and the configured SMS signature, in that order.
                String smsText = templateHelper.readConfigValue(activity.getString(R.string.appCfg_msgSimpleTemplate)).replace(
                        activity.getString(R.string.smsPattern_fname), UserRepository.getDisplayName(activity, dbHelper, selectedItem.timestamp, 0)).replace(
						activity.getString(R.string.smsPattern_name), UserRepository.getDisplayName(activity, dbHelper, selectedItem.timestamp, 1)).replace(
						activity.getString(R.string.smsPattern_signature), templateHelper.readConfigValue(activity.getString(R.string.app_cfg_param_sms_sign)));

				if (view.getId() == R.id.email_btn)
				{
					String email = customerValues.getAsString(activity.getString(R.string.tc_user_email)).trim();
					// Addresses shorter than four characters after trimming are ignored, and no
					// mail intent is sent.
					if (email.length() < 4)
						break;
						
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, " ... ?");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, smsText);
                    
                    emailIntent.setType("message/rfc822");
                    Intent choser = Intent.createChooser(emailIntent, getResources().getString(R.string.text_email));
                    startActivity(choser);
				}
				else if (view.getId() == R.id.sms_btn)
				{
					// Numbers shorter than four characters after trimming are ignored, for both
					// SMS and call.
					if (customerTelNo.length() < 4)
						break;
					PhoneCallReceiver.sendSms(this, customerTelNo, smsText, false);
				}
				else
				{
					if (customerTelNo.length() < 4)
						break;
					PhoneCallReceiver.dial(this, customerTelNo);
				}
				break;

			case R.id.whatsapp_ll:
			case R.id.whatsapp_btn:
					
					//
					// read the customer data
					//
					ContentValues item = UserRepository.loadUser(selectedItem.timestamp, activity, dbHelper);
					if (item == null)
						break;
					String number = item.getAsString(getApplicationContext().getResources().getString(R.string.tc_user_tel_no)).trim();
					// The surname leads, and the first name is added only when the surname is not
					// empty; a customer with no surname gets an empty display name.
					String dispName = item.getAsString(getString(R.string.tc_user_surname)) == null ? "" : item.getAsString(getString(R.string.tc_user_surname));
					if (dispName.isEmpty() == false)
						dispName += " " + item.getAsString(getString(R.string.tc_user_name));
					
					// show WhatsApp dialog
					WhatsAppHelper.showWhatsAppDialog(
							activity,
							number,
							dispName);
					break;
				
			// Cancel and unknown ids only fall through to the dismiss below.
			case R.id.cancel_btn:
			default:
				break;
		}

		dialog.dismiss();
		return true;
	}

	//
	// get activity results
	//
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		try
		{
			// Hides the progress overlay that the GPS button shows before the map launches;
			// failures are ignored.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}
		catch(Exception Ex)
		{}
		
		//Update the list of customers
		filterCustomers("");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		//----------------------------------------------------------------------------------------------
		// filter customers by value from Filter Input box
		//----------------------------------------------------------------------------------------------
		String filterData = "";
		// The filter is read before super and reapplied trimmed, so the rebuilt rows keep the
		// user's filter.
		if (filterInput != null && filterInput.getEditableText().toString() != null)
			filterData = filterInput.getEditableText().toString().trim();
		super.onConfigurationChanged(newConfig);
		filterCustomers(filterData);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		int result = PermissionHelper.onPermissionsResult(this, new Handler(), requestCode, permissions, grantResults);
	
		// A result of 0 repeats the click on the last selected item's row, which holds the click
		// listener. This happens only if an item was selected before.
		if (result == 0 && selectedItem != null)
			// perform last call again
			((View) selectedItem.getParent()).performClick();
	}
	
	@Override
	protected void onDestroy() 
	{
		// The DB helper opened in onCreate is closed here; nothing may call filterCustomers after
		// this.
		super.onDestroy();
		
		// close database
		dbHelper.close();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		//----------------------------------------------------------------------------------------------
		// filter customers by value from Filter Input box
		//----------------------------------------------------------------------------------------------
		String filterData = "";
		// onStart has just rebuilt the list unfiltered, so this second pass reapplies the trimmed
		// filter box text.
		if (filterInput != null && filterInput.getEditableText().toString() != null)
			filterData = filterInput.getEditableText().toString().trim();
		filterCustomers(filterData);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		try
		{
			// Also clears a progress overlay that is left visible when the activity is stopped and
			// started again.
			findViewById(R.id.running_circle_progress_rl).setVisibility(View.GONE);
		}
		catch(Exception Ex)
		{}
		//Update the list of customers
		filterCustomers("");
	}
	
	@Override
	protected void onStop() 
	{
		// call the super class method
		super.onStop();
	}
	
	/**
	 * Null until the first row tap; the menu actions and the GPS lookup dereference it, so the
	 * popup must only open from a row tap.
	 */
	private TimestampTextView selectedItem = null;
	//----------------------------------------------------------------------------------------
	// show a context menu for the selected customer item
	//----------------------------------------------------------------------------------------
	public void showCustomerItemMenuPopup(View parentContainer)
	{
		//----------------------------------------------------------------------------------------
		// get the selected item text view
		//----------------------------------------------------------------------------------------
		TextView txtView = (TextView)parentContainer;

		//
		// create customer details dialog
		//
		final StyledDialog dialog = new StyledDialog(this, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.cu_list_item_dialog);
		dialog.setTitle(txtView.getText().toString());
		
		DisplayUtils.applyDialogLayout(dialog);
		
		dialog.setCancelable(true);
		dialog.findViewById(R.id.edit_btn).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				handleMenuClick(dialog, v);
			}
		});
		
		dialog.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				handleMenuClick(dialog, v);
			}
		});
		dialog.findViewById(R.id.search_btn_ll).setVisibility(View.VISIBLE);

        // Fresh read of the GSM flag; the flag must equal "Y" after trimming to allow call and
        // SMS.
        boolean gsmAllowed = SettingsStore.getConfigValue(
        		activity,
        		activity.getString(R.string.app_cfg_param_useGsm)).trim().equals("Y");

		//
		// set the call/sms/email action buttons from device capabilities
		//
		boolean penalize = gsmAllowed == false || !PhoneCallReceiver.isVoiceCapable(activity);
		// Call is hidden when GSM is off or the device cannot place voice calls, and SMS likewise
		// needs SMS capability. A button hidden here stays hidden, even if the later block
		// attaches a listener.
		if (penalize)
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		
		penalize = gsmAllowed == false || !PhoneCallReceiver.isSmsCapable(activity);
		if (penalize)
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
		
		// Bit mask of the contact data the customer has. Example: 3 gives e-mail plus phone; 2
		// gives e-mail only, which also hides SMS, call and WhatsApp.
		int userConctactCapabilities = UserRepository.getContactMask(selectedItem.timestamp, activity, dbHelper);
		
		// bit 2: e-mail available
		if ((userConctactCapabilities & 2) != 0)
		{
			((Button)dialog.findViewById(R.id.email_btn)).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					
					handleMenuClick(dialog, v);
				}
			});
		}
		else
			dialog.findViewById(R.id.email_btn_ll).setVisibility(View.GONE);
		
		// bit 1: phone number available
		if (settings.getAsString(getResources().getString(R.string.app_cfg_param_useGsm)).trim().equals("Y") && (userConctactCapabilities & 1) != 0)
		{
			((Button)dialog.findViewById(R.id.sms_btn)).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					
					handleMenuClick(dialog, v);
				}
			});
			
			((Button)dialog.findViewById(R.id.call_btn)).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					
					handleMenuClick(dialog, v);
				}
			});
		}
		else
		{
			dialog.findViewById(R.id.sms_btn_ll).setVisibility(View.GONE);
			dialog.findViewById(R.id.call_btn_ll).setVisibility(View.GONE);
		}
		
		// WhatsApp needs both the installed app and the phone bit.
		penalize = WhatsAppHelper.isWhatsAppInstalled(activity) == false || (userConctactCapabilities & 1) == 0;
		if (penalize == false)
		{
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.VISIBLE);
			// set an event handler
			dialog.findViewById(R.id.whatsapp_btn).setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					handleMenuClick(dialog, v);
				}
			});
		}
		else
			dialog.findViewById(R.id.whatsapp_ll).setVisibility(View.GONE);
		
		//----------------------------------------------------------------------------
		// show GPS location - if available
		//----------------------------------------------------------------------------
		Button gpsLocButton = ((Button)dialog.findViewById(R.id.gpsloc_btn));
		final ContentValues location = UserRepository.loadUserLatLng(selectedItem.timestamp, activity, dbHelper);
		// Both coordinates equal to -1.0 mean no stored location; if only one is -1.0, the button
		// is still shown.
		if(location.getAsDouble("lat") == -1.0 && location.getAsDouble("lng") == -1.0)
		{
			dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.GONE);
		}
		else
		{
			// show button opening the item location on map
			gpsLocButton.setVisibility(View.VISIBLE);
			gpsLocButton.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
			gpsLocButton.setEnabled(true);
			gpsLocButton.setOnClickListener(new View.OnClickListener() 
			{
				
				public void onClick(View v) 
				{
					// The dialog closes first, and the progress overlay then stays up until
					// onActivityResult or onStart hides it.
					dialog.dismiss();
					if(location.getAsDouble("lat") == -1.0 && location.getAsDouble("lng") == -1.0)
						return;
					
					findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
					
					//---------------------------------------------------------------------------------------
					// starts an activity to show the item location on map
					//---------------------------------------------------------------------------------------
					Intent intent = new Intent(getApplicationContext(), MapItemLocationAct.class);
					intent.putExtra("lat", location.getAsDouble("lat"));
					intent.putExtra("lng", location.getAsDouble("lng"));
					// On return, the overlay is hidden and the list rebuilt through
					// onActivityResult.
					startActivityForResult(intent, locationRequestCode);
				}
			});
			dialog.findViewById(R.id.gpsloc_btn_ll).setVisibility(View.VISIBLE);
		}
		

		((ImageButton)dialog.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				// Goes through the default branch, which only dismisses the dialog.
				handleMenuClick(dialog, v);
			}
		});
			
		dialog.show();
	}
}
