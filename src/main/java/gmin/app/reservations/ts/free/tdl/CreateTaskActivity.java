package gmin.app.reservations.ts.free.tdl;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.servant.free.AdConsentManager;
import gmin.app.reservations.servant.free.ConfirmDeleteDialog;
import gmin.app.reservations.servant.free.DatePickerAct;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.AdPolicy;
import gmin.app.reservations.servant.free.TimePickerDlgAct;
import gmin.app.reservations.servant.free.TodoTaskStore;
import gmin.app.reservations.servant.free.UiHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateTaskActivity extends Activity {

    /**
     * taskId selects an existing task to edit. reminderId and sourceId decide which fields get
     * saved and whether delete is offered.
     */
    long taskId, reminderId, sourceId; // -1 when the extra is absent
    private Activity activity = this;
    SettingsStore localizer = null;
    ReservationDb database = null;
    Handler handler = null;
    /**
     * Due time in epoch milliseconds, shared by populateForm, the picker results, the button
     * labels and the save. It holds -1 until populateForm runs from onStart.
     */
    long dueTime = -1;
    // stores adView object in order to call its pause/resume/destroy methods in activitys same methods
    private AdView adView;

    /**
     * Receives the confirmation dialog's reply, where arg1 is the id of the dialog button that was
     * pressed. Only the ok button leads to a delete, and it passes the delete button's id so that
     * handleAction takes its delete branch.
     */
    Handler.Callback deleteCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == R.id.ok_btn) {
                handleAction(((ImageButton)findViewById(R.id.delete_btn)).getId());
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme and the no-title feature are set before setContentView, because a window
        // feature has to be requested before content is added.
        UiHelper.applyThemeFromPrefs(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.create_task_act);

        AdConsentManager adRequestBuilder = null;
        // Ads load only when AdPolicy says no purchase is required. Otherwise adView stays null,
        // and the lifecycle methods skip it.
        if( !AdPolicy.isPurchaseRequired(activity)) {
            adRequestBuilder = new AdConsentManager();
            adView = (AdView)findViewById(R.id.adView);
            adView.loadAd(adRequestBuilder.buildAdRequest(activity));
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.adView).setVisibility(View.GONE);

        taskId = getIntent().getLongExtra("td", -1);
        reminderId = getIntent().getLongExtra("rd", -1);
        sourceId = getIntent().getLongExtra("sd", -1);

        localizer = new SettingsStore(getApplicationContext());
        database = new ReservationDb(getApplicationContext());
        handler = new Handler();

        // Cancel returns RESULT_CANCELED with an empty intent and writes nothing.
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent data = new Intent();
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        });

        // A new task has no row to delete, so delete is hidden. It is also hidden whenever a
        // reminder id was passed.
        if( taskId == -1 || reminderId != -1) {
            findViewById(R.id.delete_btn).setVisibility(View.GONE);
        }

        findViewById(R.id.date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the date picker with dueTime's year, its zero-based Calendar month and its
                // day. The svi extra carries this button's id back so onActivityResult can check
                // it.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis( dueTime);

                Intent intent = new Intent(activity.getApplicationContext(), DatePickerAct.class);
                intent.putExtra(  "svi", R.id.date_btn);
                intent.putExtra( "y", cal.get(Calendar.YEAR));
                intent.putExtra( "m", cal.get(Calendar.MONTH));
                intent.putExtra( "d", cal.get(Calendar.DATE));
                // The request code 13926 is matched in onActivityResult to tell a date result from
                // a time result.
                activity.startActivityForResult( intent, 13926);
            }
        });

        findViewById(R.id.time_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Seeds the time picker with dueTime's hour and minute, under request code 12763.
                // The svi extra is checked again when the result comes back.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis( dueTime);

                Intent intent = new Intent(activity.getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra( "h", cal.get(Calendar.HOUR_OF_DAY));
                intent.putExtra( "m", cal.get(Calendar.MINUTE));
                intent.putExtra( "mg", 5);
                intent.putExtra(  "svi", R.id.time_btn);
                intent.putExtra( "tt", "");
                activity.startActivityForResult( intent, 12763);
            }
        });

        findViewById(R.id.ico_hrsep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.desc_text)).append("\n------\n");
            }
        });

        // Appends the current date and time, in the device's date and time formats and wrapped in
        // asterisks, to the description text.
        findViewById(R.id.ico_dt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.desc_text)).append(" * " + dateFmt.format( new Date()) + "  " + timeFmt.format( new Date()) + " *  ");
            }
        });

        findViewById(R.id.ico_hrsep2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText)findViewById(R.id.progress_note)).append("\n------\n");
            }
        });

        // Same stamp as for the description, but appended to the progress note.
        findViewById(R.id.ico_dt2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                java.text.DateFormat dateFmt = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                java.text.DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText)findViewById(R.id.progress_note)).append(" * " + dateFmt.format( new Date()) + "  " + timeFmt.format( new Date()) + " *  ");
            }
        });

        // Only opens the confirmation dialog; the delete itself happens in deleteCallback.
        findViewById(R.id.delete_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.showConfirmDialog( v, "?", deleteCallback, false);
            }
        });

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAction(v.getId());
            }
        });
    }

    /**
     * Runs on every onStart. For an existing task it loads the row and takes dueTime and the three
     * text fields from it. If the row is missing it returns early, so dueTime, the fields and the
     * button labels stay as they were. For a new task, dueTime becomes the next five-minute
     * boundary: integer division by 300000 ms floors the current time, and five minutes are then
     * added. For example, 10:07:30 floors to 10:05 and becomes 10:10, and exactly 10:05:00 also
     * becomes 10:10.
     */
    private void populateForm() {
        ContentValues cv = null;
        if( taskId != -1) {
            cv = TodoTaskStore.readTask( taskId, activity, database);
            if (cv == null) return;

            dueTime = cv.getAsLong( activity.getString(R.string.tc_todotask_due_ts));

            ((EditText)findViewById(R.id.title_et)).setText( cv.getAsString( activity.getString(R.string.tc_todotask_title)));
            ((EditText)findViewById(R.id.desc_text)).setText( cv.getAsString( activity.getString(R.string.tc_todotask_desc)));
            ((EditText)findViewById(R.id.progress_note)).setText( cv.getAsString(activity.getString(R.string.tc_todotask_progress)));
        } else
            dueTime = System.currentTimeMillis() / (5*60*1000L) * (5*60*1000L) + 5*60*1000L; // next 5mins

        // The labels are refreshed only when the form was filled; the early return above skips
        // this.
        updateDateTimeButtons();
    }

    /**
     * Deletes or saves, depending on the id of the button that was pressed, then sets RESULT_OK
     * and finishes. An empty title shows a message (the title label with its colons removed) and
     * returns without saving or finishing. Title and description are written only when reminderId
     * is -1. The due time is written when reminderId is -1 or sourceId is set, and the progress
     * note is always written. An existing taskId is updated; otherwise a row is inserted with done
     * 0, done time -1 and creation time now.
     */
    private void handleAction( int actionType) {
        if(R.id.delete_btn == actionType ) {
            TodoTaskStore.deleteTask(taskId, activity, database);
        } else if(R.id.ok_btn == actionType) {
            ContentValues cv = new ContentValues();
            cv.clear();
            // The title is checked before anything is written, so an empty title leaves storage
            // untouched.
            String title = String.valueOf( ((EditText)findViewById(R.id.title_et)).getText());
            if( title == null || title.isEmpty()) {
                UiHelper.showTemporaryMessage( activity, getString( R.string.text_Title).replace( ":", ""));
                return;
            }

            if(reminderId == -1) {
                cv.put(activity.getString(R.string.tc_todotask_desc), String.valueOf(((EditText)findViewById(R.id.desc_text)).getText()).trim());
                cv.put(activity.getString(R.string.tc_todotask_title), String.valueOf(((EditText)findViewById(R.id.title_et)).getText()).trim());
            }
            // For example, reminderId 7 with sourceId -1 updates only the progress note.
            if( reminderId == -1 || sourceId != -1 ) {  // changed dates
                cv.put( activity.getString(R.string.tc_todotask_due_ts), dueTime);
            }
            cv.put( activity.getString(R.string.tc_todotask_progress), String.valueOf( ((EditText)findViewById(R.id.progress_note)).getText()).trim());
            if( taskId != -1) {
                TodoTaskStore.updateTask( taskId, cv, activity, database);
            } else if( taskId == -1) {
                cv.put( activity.getString(R.string.tc_todotask_done), 0);   // false
                cv.put( activity.getString(R.string.tc_todotask_done_ts), -1);
                cv.put( activity.getString(R.string.tc_create_ts), System.currentTimeMillis());
                TodoTaskStore.insertTask( cv, activity, database);
            }
        }

        // Reached after a delete, an update or an insert; the caller gets RESULT_OK with an empty
        // intent.
        Intent data = new Intent();
        setResult(Activity.RESULT_OK, data);

        finish();
    }

    /**
     * The date button shows the day of the month, the abbreviated month name and the four-digit
     * year in the default locale. The time button uses DateTimeFormats.
     */
    private void updateDateTimeButtons() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis( dueTime);
        ((Button)findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", c, c, c));
        ((Button)findViewById(R.id.time_btn)).setText(DateTimeFormats.formatTimeOfDay(activity, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
    }


    /**
     * Applies a picker result to dueTime. A result other than RESULT_OK, or one without svi, is
     * ignored. A date result needs year, month and day present and the year within the two bounds;
     * it changes only those three fields and keeps the time of day. A time result needs hour,
     * minute and the time button's id; it sets hour and minute, zeroes the seconds and keeps the
     * date.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK)
            return;
        else if (! intent.hasExtra("svi")) {
            return;
            } else if (requestCode == 13926) {
                // -1 is the default for a missing extra, so any absent value aborts. A month of 0
                // is still accepted, because Calendar months start at 0.
                if (intent.getIntExtra("to_year", -1) == -1
                        || intent.getIntExtra("to_month", -1) == -1
                        || intent.getIntExtra("to_day", -1) == -1
                        || intent.getIntExtra("to_year", -1) < 0x7B3
                        || intent.getIntExtra("to_year", -1) > 0x834) {
                    return;
                }

                // The date changes only when the returned id matches the date button that opened
                // the picker.
                if( intent.getIntExtra("svi", -1) == R.id.date_btn) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis( dueTime);
                    cal.set( Calendar.YEAR, intent.getIntExtra("to_year", -1));
                    cal.set( Calendar.MONTH,intent.getIntExtra("to_month", -1));
                    cal.set( Calendar.DATE, intent.getIntExtra("to_day", -1));
                    dueTime = cal.getTimeInMillis();

                    ((Button)findViewById(R.id.date_btn)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
                }
            }

            // This is a plain if rather than else-if, but the two request codes differ, so at most
            // one of the branches runs.
            if( requestCode == 12763) {
                if( intent.getIntExtra("h", -1) == -1
                        || intent.getIntExtra("m", -1) == -1
                        || intent.getIntExtra("svi", -1) != R.id.time_btn)
                    return;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis( dueTime);
                cal.set( Calendar.SECOND, 0);
                cal.set( Calendar.HOUR_OF_DAY, intent.getIntExtra("h", -1));
                cal.set( Calendar.MINUTE, intent.getIntExtra("m", -1));
                dueTime = cal.getTimeInMillis();
                ((Button)findViewById(R.id.time_btn)).setText( DateTimeFormats.formatTimeOfDay( getApplicationContext(), cal));
            }
    }

    @Override
    protected void onPause() {
        // The ad is paused before super.onPause, and only when ads were loaded in onCreate.
        if ( adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if ( adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        if ( adView != null) {
            adView.destroy();
        }
        // Closes the database helper opened in onCreate.
        if ( database != null) database.close();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because this runs on each start, the form is refilled from storage, or from the default
        // time, every time the activity becomes visible again.
        populateForm();
    }
}
