/*
 * Lets the user edit the closing comment of a single history entry in a dialog-style activity.
 * onCreate reads the entry id and display mode from the intent, applies the theme, sets the layout
 * and wires the Cancel and OK buttons. onStart fills the views once from the stored entry. OK
 * writes the edited comment back through EntryStore and finishes with RESULT_OK, while Cancel
 * finishes with RESULT_CANCELED. The database helper opened in onCreate is shared by loading and
 * saving, and it is closed in onDestroy.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.EntryStore;
import gmin.app.reservations.servant.free.ReservationDb;

import java.util.Calendar;

public class DlgAddHistClosingComment extends Activity
{
    private android.app.Activity activity=this;
    ReservationDb db=null;
    Handler handler=null;
    /**
     * Stays -1 when the intent carries no "id" extra, and onCreate then finishes the activity at
     * once.
     */
    long entryId=-1;
    /**
     * 0 selects the full-screen theme and any other value selects the dialog theme; the default is
     * 1.
     */
    int mode=1;
    boolean loaded=false;

    /**
     * Shows the completion time as a full date in the header, the title, and any existing comment.
     * If EntryStore returns no values, the views keep their layout defaults.
     */
    private void loadEntry()
    {
        ContentValues entry = EntryStore.getEntryValues(entryId, activity, db);
        if(entry==null) return;
        Calendar completeCal = Calendar.getInstance();
        completeCal.setTimeInMillis(entry.getAsLong(getString(R.string.tc_hist_complete_ts)));
        String dateString= DateTimeFormats.formatFullDate(activity, completeCal);
        ((TextView) findViewById(R.id.hdr_label)).setText(dateString);

        String title="";
        // The title stays empty when the stored value is null or empty, and that hides the title
        // view below.
        if(entry.getAsString(activity.getString(R.string.tc_hist_title))!=null && !entry.getAsString(activity.getString(R.string.tc_hist_title)).isEmpty()) title=entry.getAsString(activity.getString(R.string.tc_hist_title));
        if(!title.isEmpty())
            ((TextView) findViewById(R.id.entry_title_tv)).setText(title);
        else
            ((TextView) findViewById(R.id.entry_title_tv)).setVisibility(View.GONE);
         ((EditText) findViewById(R.id.comment_et)).setText(entry.getAsString(activity.getString(R.string.tc_hist_closing_comment)));
        hideKeyboard();
    }

    private void saveComment(int buttonId)
    {
        ContentValues cv = new ContentValues();
        String comment=((EditText) findViewById(R.id.comment_et)).getText().toString();
        // An empty string is stored instead of null.
        if(comment==null) comment="";
        cv.put(activity.getString(R.string.tc_hist_closing_comment), comment);
        EntryStore.updateEntry(entryId, cv, activity, db);
        hideKeyboard();
        // RESULT_OK lets the calling screen know that the comment may have changed.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void hideKeyboard()
    {
        // Only acts when an EditText has focus, because getCurrentFocus can be null and its window
        // token is needed to hide the keyboard.
        if(activity.getCurrentFocus()!=null && activity.getCurrentFocus() instanceof EditText)
        {
            InputMethodManager inputManager = (InputMethodManager)activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        entryId = getIntent().getLongExtra("id", -1);
        mode=getIntent().getIntExtra("md", 1);

        // The theme is applied before setContentView so the layout inflates with it.
        // requestWindowFeature must also come before setContentView, or Android throws.
        if (mode == 0) UiHelper.applyThemeFromPrefs(activity);
        else UiHelper.applyDialogThemeFromPrefs(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_edit_history_entry_dlg);

        // Without an id there is no entry to edit, so the activity cancels before it opens the
        // database or wires the buttons.
        if(entryId==-1)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Opened only after the id check; onDestroy therefore checks for null before closing it.
        db = new ReservationDb(getApplicationContext());
        handler=new Handler();

        // "Cancel" button
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });
        // This layout is shared with other entry dialogs, so the description view is hidden here
        // and the comment box gets at least four lines.
        findViewById(R.id.entry_desc_tv).setVisibility(View.GONE);
        ((EditText) findViewById(R.id.comment_et)).setMinLines(4);

        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveComment(v.getId());
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        if(db!=null) db.close();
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
        // Loading runs in onStart only the first time, so text typed before leaving the activity
        // is kept when it becomes visible again.
        if(!loaded)
        {
            loaded=true;
            loadEntry();
        }
    }

}
