/*
 * Loads one servant row through ServantDb and shows its name and note in two edit fields. On OK it
 * writes the trimmed text back. The activity owns a ReservationDb, opened in onCreate and closed
 * in onDestroy. Every exit goes through finishWith, so the caller always gets the id back.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

/**
 * Edits the name and note of one group (servant table row). Extra "servant_id" (long) selects the
 * row; an unknown id closes with RESULT_CANCELED. OK saves and returns RESULT_OK, cancel returns
 * RESULT_CANCELED; both carry the row id as "servant_db_id".
 */
public class UpdateServantActivity extends Activity {
	Activity activity = this;
	private ReservationDb db;
	private long servantId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UiHelper.applyDialogThemeFromPrefs(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.update_servant_act);

		db = new ReservationDb(getApplicationContext());
		// A missing extra gives -1, which is passed to loadServant like any other id.
		servantId = getIntent().getLongExtra("servant_id", -1);

		final ContentValues values = ServantDb.loadServant(servantId, activity, db);
		if (values == null) {
			finishWith(RESULT_CANCELED);
			// Returning here keeps the buttons unwired for a row that could not be loaded.
			return;
		}

		final String nameCol = getString(R.string.tc_servant_name);
		final String noteCol = getString(R.string.tc_servant_note);
		final EditText nameEt = (EditText) findViewById(R.id.servant_name_et);
		final EditText noteEt = (EditText) findViewById(R.id.servant_note_et);
		// Null stored values show as empty fields.
		nameEt.setText(values.getAsString(nameCol) == null ? "" : values.getAsString(nameCol));
		noteEt.setText(values.getAsString(noteCol) == null ? "" : values.getAsString(noteCol));

		findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentValues changed = new ContentValues();
				// Both columns are always written. Trimming turns a field of only spaces into an
				// empty string.
				changed.put(nameCol, nameEt.getText().toString().trim());
				changed.put(noteCol, noteEt.getText().toString().trim());
				ServantDb.updateServant(servantId, changed, activity, db);
				finishWith(RESULT_OK);
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWith(RESULT_CANCELED);
			}
		});
	}

	private void finishWith(int resultCode) {
		Intent ret = new Intent();
		// This is the id as received, -1 included, for both result codes.
		ret.putExtra("servant_db_id", servantId);
		setResult(resultCode, ret);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Closes the database helper opened in onCreate.
		if (db != null)
			db.close();
		super.onDestroy();
	}
}
