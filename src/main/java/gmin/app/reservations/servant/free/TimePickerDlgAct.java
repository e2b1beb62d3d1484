package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * Dialog-styled picker for a time of day, the counterpart of DatePickerAct. Extras in: "h" hour
 * (0..23, -1 = now), "m" minute (-1 = 0), "mg" minute step (the slot size, 1..60), "svi" id of
 * the calling button, "tt" title (empty = none). OK returns RESULT_OK with "h", "m", "svi" and the
 * incoming time as "fh", "fm"; cancel returns RESULT_CANCELED.
 */
public class TimePickerDlgAct extends Activity {
  Activity activity = this;
  int fromHour = -1;
  int fromMinute = -1;
  int minuteStep = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    UiHelper.applyDialogThemeFromPrefs(activity);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.time_picker_dlg_act);

    Intent intent = getIntent();
    fromHour = intent.getIntExtra("h", -1);
    fromMinute = intent.getIntExtra("m", -1);
    minuteStep = intent.getIntExtra("mg", 1);
    if (minuteStep < 1 || minuteStep > 60)
      minuteStep = 1;

    String title = intent.getStringExtra("tt");
    TextView titleTv = (TextView) findViewById(R.id.tp_title_tv);
    if (title == null || title.trim().isEmpty()) {
      titleTv.setVisibility(View.GONE);
    } else {
      titleTv.setText(title);
    }

    int hour = fromHour;
    if (hour < 0 || hour > 23)
      hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    int minute = (fromMinute < 0 || fromMinute > 59) ? 0 : fromMinute;

    String[] hourLabels = new String[24];
    for (int i = 0; i < 24; i++)
      hourLabels[i] = String.format(Locale.getDefault(), "%02d", i);
    final NumberPicker hourNp = (NumberPicker) findViewById(R.id.hour_np);
    hourNp.setMinValue(0);
    hourNp.setMaxValue(23);
    hourNp.setDisplayedValues(hourLabels);
    hourNp.setValue(hour);

    // The minute wheel offers only multiples of the step; an incoming minute off the grid shows
    // the step below it.
    final int stepCount = (59 / minuteStep) + 1;
    String[] minuteLabels = new String[stepCount];
    for (int i = 0; i < stepCount; i++)
      minuteLabels[i] = String.format(Locale.getDefault(), "%02d", i * minuteStep);
    final NumberPicker minuteNp = (NumberPicker) findViewById(R.id.minute_np);
    minuteNp.setMinValue(0);
    minuteNp.setMaxValue(stepCount - 1);
    minuteNp.setDisplayedValues(minuteLabels);
    minuteNp.setValue(minute / minuteStep);

    findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent ret = new Intent();
        ret.putExtra("svi", getIntent().getIntExtra("svi", -1));
        ret.putExtra("h", hourNp.getValue());
        ret.putExtra("m", minuteNp.getValue() * minuteStep);
        ret.putExtra("fh", fromHour);
        ret.putExtra("fm", fromMinute);
        setResult(RESULT_OK, ret);
        finish();
      }
    });
    findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
      }
    });
  }
}
