/*
 * Edits one service record, or creates one when the "id" extra is absent (serviceId stays -1).
 * Each onStart fills the form from the database, taking the stored duration only while no duration
 * has been picked yet. The duration button opens a list dialog whose choice comes back through
 * durationCallback, which sets durationMins and relabels the button via updateDurationButton. OK
 * validates the name and duration, then inserts or updates; delete goes through a confirmation
 * dialog whose callback removes the record. Every path that changes data sets RESULT_OK and
 * finishes.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

public class ServiceEditAct extends Activity
{
	Activity activity = this;
	
	/**
	 * -1 marks a new service; any other value is the row id that is loaded, updated or deleted.
	 */
	private long serviceId = -1;
	/**
	 * Minutes, -1 until taken from the record or chosen in the dialog; saving is refused while it
	 * is -1.
	 */
	private int durationMins = -1;

	private ReservationDb db;
	
	//***********************************************************************************************
	private void loadService()
	{
		// A new service starts with price "0" and the other fields as laid out.
		if (this.serviceId == -1)
		{
      ((EditText) findViewById(R.id.price_et)).setText("0");
		}
		else
		{
		  ContentValues values = ServiceQuery.getServiceValues(this.serviceId, this.activity, this.db);
		  
			// A missing or empty record leaves the form as it is and also skips the currency label
			// below.
			if ( (values == null) || (values.size() == 0) )
				return;
			
		  ((EditText) findViewById(R.id.item_name)).setText(values.getAsString(this.activity.getString(R.string.tc_srvc_name)));
		  ((EditText) findViewById(R.id.item_descr)).setText(values.getAsString(this.activity.getString(R.string.tc_srvc_note)));
      
		  // Whole prices show without decimals, others with two, e.g. 25.0 gives "25" and 12.5
		  // gives "12.50"; String.format uses the default locale, so the separator may be a comma.
		  double tmp = values.getAsDouble(this.activity.getString(R.string.tc_srvc_price));
      String formatPrice = "%.0f"; // no digits
      if ((tmp % 1) != 0)
          formatPrice = "%.2f"; // fractional price
      ((EditText) findViewById(R.id.price_et)).setText(String.format(formatPrice, tmp));
		  
		  // The enabled flag is stored as an integer, 0 for off and anything else for on.
		  if (values.getAsInteger(this.activity.getString(R.string.tc_srvc_enabled)) == 0)
		    ((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(false);
		  else
        ((CheckBox) findViewById(R.id.isEnabled_cb)).setChecked(true);
		  
			// Only fills the duration if none is set, so a value chosen in the dialog is not
			// overwritten when onStart reloads the record.
			if (this.durationMins == -1)
			  this.durationMins = values.getAsInteger(this.activity.getString(R.string.tc_srvc_def_dur_mins));
		  
		  this.updateDurationButton();
      
		}
    
    // Takes the first token of the payment-units setting split on commas or spaces, prefixed with
    // a space, e.g. "EUR,USD" gives " EUR".
    String currency = " " + SettingsStore.getConfigValue(this.activity, this.activity.getString(R.string.appCfg_paymentUnits)).trim().split("[,\\ ]")[0];
    if (currency != null && !currency.isEmpty())
      ((TextView) findViewById(R.id.price_unit_tv)).setText(currency);
	}

	//***********************************************************************************************
	private void onActionSelected(int actionId)
	{
		ContentValues values = new ContentValues();

		// Both delete and a successful save fall through to RESULT_OK and finish at the end.
		if (actionId == R.id.delete_btn)
		{
      ServiceQuery.deleteService(this.serviceId, this.activity, this.db);
		}
		else
		if (actionId == R.id.ok_btn)
		{		
		  // A blank name shows the item-name label with colons removed plus " !" (e.g. "Name:"
		  // becomes "Name !") and returns without saving or finishing.
		  if (((EditText) findViewById(R.id.item_name)).getText().toString() == null || ((EditText) findViewById(R.id.item_name)).getText().toString().trim().isEmpty())
      {
       UiHelper.showTemporaryMessage(this.activity, (this.getString(R.string.text_itemName) + " !").replace(":", ""));
       return;
      }
      
      // No duration chosen: same message style, and the form stays open.
      if (this.durationMins == -1)
      {
        UiHelper.showTemporaryMessage(this.activity, (this.getString(R.string.text_reserv_duration) + " !").replace(":", ""));
        return;
      }
      
      values.put(this.getResources().getString(R.string.tc_srvc_name), ((EditText) findViewById(R.id.item_name)).getText().toString().trim());
      values.put(this.getResources().getString(R.string.tc_srvc_note), ((EditText) findViewById(R.id.item_descr)).getText().toString().trim());
      values.put(this.getResources().getString(R.string.tc_srvc_def_dur_mins), this.durationMins);
      
      // A comma separator is turned into a dot before parsing, so "12,5" saves 12.5, matching the
      // locale-formatted text loadService may have written; unparseable text saves 0.0.
      double priceValue = 0.0;
      if (((EditText) findViewById(R.id.price_et)).getText().toString() != null && !((EditText) findViewById(R.id.price_et)).getText().toString().isEmpty())
        try { priceValue = Double.parseDouble(((EditText) findViewById(R.id.price_et)).getText().toString().replace(",", ".")); } catch (Exception ee) {}
      values.put(this.getResources().getString(R.string.tc_srvc_price), priceValue);
      values.put(this.getResources().getString(R.string.tc_srvc_enabled), ((CheckBox) findViewById(R.id.isEnabled_cb)).isChecked() ? 1 : 0);

		  // -1 inserts a new row; otherwise the existing row is updated with the same values.
		  if (this.serviceId == -1)
		    ServiceQuery.insertService(values, this.activity, this.db);
		  else
		    ServiceQuery.updateService(this.serviceId, values, this.activity, this.db);
		}
	
		this.setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Receives the chosen list item's view id in arg1 and maps it to minutes, e.g. btn_rsvDur_1h5
	 * gives 90; this table and the one in updateDurationButton must list the same durations.
	 */
	Handler.Callback durationCallback = new Handler.Callback()
	{
	  public boolean handleMessage(Message m)
	  {
			switch (m.arg1)
			{
			case R.id.btn_rsvDur_5min:
				durationMins = 5;
				break;
	
			case R.id.btn_rsvDur_10min:
				durationMins = 10;
				break;
	
			case R.id.btn_rsvDur_15min:
				durationMins = 15;
				break;
	
			case R.id.btn_rsvDur_30min:
				durationMins = 30;
				break;
	
			case R.id.btn_rsvDur_45min:
				durationMins = 45;
				break;
	
			case R.id.btn_rsvDur_1h:
				durationMins = 60;
				break;
	
		    case R.id.btn_rsvDur_1h5:
		      durationMins = 90;
		      break;
		    
		    case R.id.btn_rsvDur_2h:
		      durationMins = 120;
		      break;

		    case R.id.btn_rsvDur_2h5:
	        durationMins = 150;
	        break;
	
			case R.id.btn_rsvDur_3h:
				durationMins = 180;
				break;

      case R.id.btn_rsvDur_3h5:
        durationMins = 210;
        break;
			
			case R.id.btn_rsvDur_4h:
        durationMins = 240;
        break;

      case R.id.btn_rsvDur_4h5:
        durationMins = 270;
        break;
        
      case R.id.btn_rsvDur_5h:
        durationMins = 300;
        break;
        
			case R.id.btn_rsvDur_6h:
				durationMins = 360;
				break;
	
			case R.id.btn_rsvDur_7h:
				durationMins = 420;
				break;
	
			case R.id.btn_rsvDur_8h:
				durationMins = 480;
				break;
	
			case R.id.btn_rsvDur_10h:
				durationMins = 600;
				break;
	
			case R.id.btn_rsvDur_12h:
				durationMins = 720;
				break;
	
			// An unknown id leaves durationMins and the button text unchanged.
			default:
			  return true;
			}
			
			updateDurationButton();
	    
	    return true;
	  }
	};

	/**
	 * Called by the delete confirmation; only arg1 equal to ok_btn deletes, and only for an
	 * existing service, then finishes with RESULT_OK.
	 */
	Handler.Callback saveCallback = new Handler.Callback()
	{
		public boolean handleMessage(Message m)
		{
			boolean ret = false;
			
			if (m.arg1 == R.id.ok_btn)
			{
				if (ServiceEditAct.this.serviceId != -1)
				{
		      ServiceQuery.deleteService(ServiceEditAct.this.serviceId, ServiceEditAct.this.activity, ServiceEditAct.this.db);
		      ServiceEditAct.this.setResult(RESULT_OK);

		      finish();
				}
			}
			
			return ret;
		}
	};
	
	/**
	 * Reverse of durationCallback: turns durationMins back into its label resource, e.g. 150 gives
	 * text_rsvDur_2h5.
	 */
	private void updateDurationButton()
	{
	  int resId = -1;
    
	  switch (this.durationMins)
    {
    case 5:
      resId = R.string.text_rsvDur_5min;
      break;
      
    case 10:
      resId = R.string.text_rsvDur_10min;
      break;
      
    case 15:
      resId = R.string.text_rsvDur_15min;
      break;
      
    case 30:
      resId = R.string.text_rsvDur_30min;
      break;
      
    case 45:
      resId = R.string.text_rsvDur_45min;
      break;
      
    case 60:
      resId = R.string.text_rsvDur_1h;
      break;
      
    case 90:
      resId = R.string.text_rsvDur_1h5;
      break;
      
    case 120:
      resId = R.string.text_rsvDur_2h;
      break;
      
    case 150:
      resId = R.string.text_rsvDur_2h5;
      break;
      
    case 180:
        resId = R.string.text_rsvDur_3h;
        break;
    
    case 210:
      resId = R.string.text_rsvDur_3h5;
      break;
      
    case 240:
      resId = R.string.text_rsvDur_4h;
      break;
      
    case 270:
      resId = R.string.text_rsvDur_4h5;
      break;
      
    case 300:
      resId = R.string.text_rsvDur_5h;
      break;
      
    case 360:
      resId = R.string.text_rsvDur_6h;
      break;
      
    case 420:
      resId = R.string.text_rsvDur_7h;
      break;
      
    case 480:
      resId = R.string.text_rsvDur_8h;
      break;
      
    case 600:
      resId = R.string.text_rsvDur_10h;
      break;
      
    case 720:
      resId = R.string.text_rsvDur_12h;
      break;
      
    default:
      break;
    }
    // A duration outside the table (including -1) keeps the button's current text.
    if (resId == -1)
        return;
    
    Button durationView = (Button) this.activity.findViewById(R.id.duration_btn);
    durationView.setText(this.activity.getString(resId));
	}
	
	//***********************************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	//***********************************************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Theme is applied, and the title feature requested, before setContentView, since Android
		// requires window features to be set before content is added.
		UiHelper.applyThemeFromPrefs(this.activity);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setContentView(R.layout.service_edit_act);		
		this.db = new ReservationDb(getApplicationContext());
		// Absent extra gives -1, which puts the screen in create mode.
		this.serviceId = this.getIntent().getLongExtra("id", -1);
	  
		((Button) this.findViewById(R.id.duration_btn)).setOnClickListener(new View.OnClickListener()
    {
      
      @Override
      public void onClick(View v)
      {
        ItemListDialog.showItemListDialog( 
            ServiceEditAct.this.activity, 
            ServiceEditAct.this.activity.getString(R.string.text_reserv_duration), 
            ItemListDialog.SECTION_DURATION_AUTO, 
            ServiceEditAct.this.durationCallback
          );
      }
    });
		
		((ImageButton) this.findViewById(R.id.ok_btn)).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				onActionSelected(v.getId());
			}
		});

		final long serviceId = this.serviceId;
		final ImageButton delButton = (ImageButton) this.findViewById(R.id.delete_btn);
		// The delete button only appears for an existing service; for a new one it is removed from
		// the layout.
		if (serviceId != -1)
		{
      delButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          ConfirmDeleteDialog.showConfirmDialog(v, "?", saveCallback, false);
        }
      });
		} else {
	    delButton.setVisibility(View.GONE);
		}

    ((ImageButton) this.findViewById(R.id.cancel_btn)).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ServiceEditAct.this.setResult(RESULT_CANCELED);
        finish();
      }
    });
	}

	//***********************************************************************************************
	@Override
	protected void onDestroy()
	{
		if (this.db != null)
			this.db.close();
		
		super.onDestroy();
	}
	
	//***********************************************************************************************
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	//***********************************************************************************************
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	//***********************************************************************************************
	@Override
	protected void onStart()
	{
		super.onStart();
	
		// Runs on every start, so the form is refilled from the database each time the screen
		// becomes visible.
		this.loadService();
	}
}
