/*
 * Lets the user pick several persons from the stored user list and returns their row ids to the
 * caller. onCreate reads the pre-selected ids from the "idss" extra into selectedIds. Each onStart
 * reloads the shared personList from the database, and populatePersons rebuilds one checkbox row
 * per person that passes the filter text. Checkbox listeners keep selectedIds in step with the
 * ticks, and OK joins that list into the "iss" result extra. The filter box rebuilds the rows on
 * every edit, and rebuilt rows take their ticks back from selectedIds.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import gmin.app.reservations.ts.free.shape.TimestampCheckBox;

public class SelPersonsAct extends Activity 
{
Activity activity = this;

SettingsStore settings = null;
ReservationDb db = null;
ContentValues defaults = null;

/**
 * Static, so every instance of this screen shares one list; onStart replaces it wholesale before
 * each rebuild.
 */
private static ArrayList<RowValues> personList = new ArrayList();
/**
 * Ids of the ticked persons in tick order; it outlives row rebuilds, so it, not the checkboxes, is
 * what gets returned.
 */
ArrayList<Long> selectedIds = new ArrayList();

/**
 * Cancel and OK are tested independently; both finish the activity, with RESULT_CANCELED and no
 * extra or RESULT_OK and the "iss" extra.
 */
private void onButtonClick(View view)
{
  Intent intent = new Intent();

  if (view.getId() == R.id.cancel_btn)
  {
    this.setResult(RESULT_CANCELED, intent);
    this.finish();
  }
  
  if (view.getId() == R.id.ok_btn)
  {
    String selected = "";
    
    // Builds a comma-separated id list, e.g. [3, 7, 12] becomes "3,7,12"; an empty selection
    // returns "".
    for (long id : selectedIds)
    {
      if (selected.length() > 0)
        selected += ",";
      
      selected += id;
    }
    
    intent.putExtra("iss", selected);
    
    this.setResult(RESULT_OK, intent);
    this.finish();
  }  
}

/**
 * Clears the container and re-adds a mark-all checkbox followed by one horizontal row per matching
 * person, all with the same full-width layout params.
 */
private void populatePersons()
{
  ((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();
  
  TimestampCheckBox markAllView = new TimestampCheckBox(this.activity, -1);  
    
  LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
  linLayoutParam.topMargin = 0;
  linLayoutParam.bottomMargin = 0;
    
  markAllView = new TimestampCheckBox(this.activity, -1);    
    
  markAllView.setChecked(false);
  markAllView.setSingleLine();
    
  markAllView.setText("");
    
  markAllView.setPadding(0, 8, 0, 10);
  
  // Walks the container's LinearLayout rows and sets each TimestampCheckBox inside them; each
  // change fires that row's own listener, so selectedIds is updated as well.
  markAllView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
  {
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {      
      for (int i=0; i<((LinearLayout) findViewById(R.id.rsv_persons_ll)).getChildCount(); i++)
      {
        if (((LinearLayout) findViewById(R.id.rsv_persons_ll)).getChildAt(i) instanceof LinearLayout)
        {
          LinearLayout tempLayout = ((LinearLayout) ((LinearLayout) findViewById(R.id.rsv_persons_ll)).getChildAt(i));
          
          for (int j=0; j<tempLayout.getChildCount(); j++)
          {
            if (tempLayout.getChildAt(j) instanceof TimestampCheckBox)
              ((TimestampCheckBox) tempLayout.getChildAt(j)).setChecked(isChecked);
          } //end-for
        } //end-if
      } //end-for
    } //end-method onCheckedChanged
  }
  ); //end-listener
  
  ((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(markAllView, linLayoutParam);
    
  
  for (final RowValues person : personList)
  {
    LinearLayout linLayout = new LinearLayout(this.activity);
    linLayout.setOrientation(LinearLayout.HORIZONTAL);
    linLayout.setPadding(0, 0, 0, 0);      
          
    // Persons whose surname and first name both miss the filter get no row, so mark-all cannot
    // tick them.
    if (((EditText) findViewById(R.id.filter_edit)).toString().trim().length() > 0)
    {
      // filter text is matched literally, not as a regular expression
      String search = ".*" + Pattern.quote(((EditText) findViewById(R.id.filter_edit)).getText().toString().trim().toLowerCase()) + ".*";
     
      // Lower-cases the name and requires a full regex match; with filter "an" the pattern becomes
      // .*\Qan\E.* and matches "Jansen" or "Diana".
      if ( (person.getValues().getAsString(this.activity.getString(R.string.tc_user_surname)).toLowerCase().matches(search) ||
            person.getValues().getAsString(this.activity.getString(R.string.tc_user_name)).toLowerCase().matches(search)) )
     ; //execute further
      else
        continue;
    }      
          
    TimestampCheckBox eventView = new TimestampCheckBox(this.activity, person.getRowId());
    final long personId = person.getRowId();
      
    eventView.setChecked(false);
    eventView.setSingleLine();
      
    eventView.setText("");
      
    eventView.setTextColor(Color.WHITE);
      
    eventView.setPadding(0, 8, 0, 8);
      
    // Adds or removes this person's id; the contains checks keep selectedIds free of duplicates
    // when a box is set to a state it already has.
    eventView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (!isChecked)
        {
          if (selectedIds.contains(personId))
            selectedIds.remove(personId);
        }
        else
        {
          if (!selectedIds.contains(personId))
             selectedIds.add(personId);
        } //end-else2
      } //end-method onCheckedChanged
    }
    ); //end-listener
      
    // Re-ticks rows selected before a rebuild; the listener is already attached, but the contains
    // check keeps the id from being added twice.
    if (selectedIds.size() > 0)
      if (selectedIds.contains(person.getRowId()))
        eventView.setChecked(true);
      
    linLayout.addView(eventView);
      
    TextView eventTV = new TextView(this.activity);
    eventTV.setTextAppearance(this.activity, R.style.dataForm_labelStyle);
    eventTV.setSingleLine();
      
    // Row label is " surname name", shown next to the checkbox.
    eventTV.setText(" " + person.getValues().getAsString(this.activity.getString(R.string.tc_user_surname))
       + " " + person.getValues().getAsString(this.activity.getString(R.string.tc_user_name)));
    eventTV.setTextColor(Color.WHITE);
    linLayout.addView(eventTV);
      
    linLayout.setOnClickListener( new View.OnClickListener()
    {      
      public void onClick(View view)
      {
      }
    }
    ); //end-listener
      
    ((LinearLayout) findViewById(R.id.rsv_persons_ll)).addView(linLayout, linLayoutParam);
  } //end-for
}

private void refresh()
{
  populatePersons();
}
  
//*** activity event handlers *****************************************************

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
  super.onActivityResult(requestCode, resultCode, data);
}

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.sel_persons_act);    
    
    this.settings = new SettingsStore(getApplicationContext());
    this.defaults = SettingsStore.readConfigValues(getApplicationContext());
    this.db = new ReservationDb(getApplicationContext());
    
    // Restores the caller's current selection so those persons start ticked.
    selectedIds = AppointmentDao.parseIdList(this.getIntent().getStringExtra("idss"));
  
    ((ImageView) findViewById(R.id.add_cu_iv)).setOnClickListener(new View.OnClickListener()
    { @Override
      public void onClick(View v)
      {
      // Opens user creation for a new record (id -1), pre-filling the name with the current filter
      // text; the list is reloaded in onStart when this screen becomes visible again.
      Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
    
      intent.putExtra("user_db_id", (int) -1);
      intent.putExtra(activity.getString(R.string.tc_user_name), ((EditText) findViewById(R.id.filter_edit)).getText().toString());
  
      startActivity(intent);
      }
    }
    );
  
    ((EditText) findViewById(R.id.filter_edit)).setText("");
    ((EditText) findViewById(R.id.filter_edit)).setHint(getApplicationContext().getResources().getString(R.string.text_enter_name_prompt));          
  
    ((EditText) findViewById(R.id.filter_edit)).addTextChangedListener(new TextWatcher() 
    {
     
      @Override
      public void afterTextChanged(Editable s)
      {
        // Rebuilds the whole list after each edit; ticks survive because they are kept in
        // selectedIds.
        populatePersons();
      }
      
      public void beforeTextChanged(CharSequence s, int start, int count, int after) 
      {
      }
      
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    }
    ); //end-text-watcher
  
    View.OnClickListener listener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        onButtonClick(v);
      }
    };
      
    findViewById(R.id.ok_btn).setOnClickListener(listener);
    findViewById(R.id.cancel_btn).setOnClickListener(listener);
  }

  @Override
  protected void onDestroy()
  {
    // The database helper is opened in onCreate and closed here once the activity ends.
    if (this.db != null)
      this.db.close();
    
    super.onDestroy();
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();

    ((LinearLayout) findViewById(R.id.rsv_persons_ll)).removeAllViews();
    // Reloaded on every start so users added meanwhile appear.
    personList = UserRepository.loadUserSummaries(this.activity, this.db);   
    // loadUserSummaries gives null for an empty user table.
    if (personList == null) personList = new ArrayList();
    
    refresh();
  }

}
