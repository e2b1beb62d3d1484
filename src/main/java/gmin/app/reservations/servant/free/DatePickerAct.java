/*
 * Renders a one-month calendar grid inside a dialog-styled activity and returns the day the user
 * taps to the caller as an activity result. onCreate reads the optional starting date and the
 * visible-weekday setting, and wires the month arrows and the today button. onStart then calls
 * buildMonthView, which uses countWeeks to pad the grid with filler rows and isDayShown to choose
 * enabled or disabled styling. shiftMonth moves shownDate by one month and rebuilds the grid. Both
 * result paths end in dismiss.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerAct extends Activity {
  /**
   * Colours for the weekday header. onCreate overwrites these defaults from the theme, and because
   * they are static, the values set by the last created instance are shared by all instances.
   */
  static int whiteColor = Color.WHITE;
  static int redColor = 0xFFFF5555;

  Activity activity = this;
  Calendar shownDate = Calendar.getInstance();
  /**
   * Comma-separated weekday numbers with Monday as 1 and Sunday as 7, as decoded by isDayShown.
   * onCreate replaces the default from the stored settings.
   */
  String visibleWeekDays = "1,2,3,4,5,6,7";
  /**
   * The caller's starting date, with the month zero-based as used with Calendar.MONTH. It is
   * highlighted in the grid and echoed back as fy, fm and fd in every result.
   */
  int fromYear, fromMonth, fromDay = -1;


  /**
   * Rebuilds the whole month table: a weekday header row, optional filler rows above and below,
   * then one row per week. The weeks run from the Sunday on or before the 1st to the week holding
   * the last day. Calling it again replaces the previous grid because the table is cleared first.
   */
  private void buildMonthView() {
    int computedViewPadding = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_margins);
    // The horizontal cell margin is 1.6 times the row padding. Filler cells get half the normal
    // cell height, so two of them take the place of one week row.
    int computedCellMarginsInt = (int) (computedViewPadding * 1.6f);

    int computedCellHeight = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_height);
    int computedCellFillerHeight = (int) (computedCellHeight * 0.5f);

    TableLayout.LayoutParams rowLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
    rowLayoutParams.setMargins(0, 0, 0, 0);

    TableRow.LayoutParams cellLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    cellLayoutParams.setMargins(computedCellMarginsInt, 0, computedCellMarginsInt, 0);
    cellLayoutParams.height = computedCellHeight;
    cellLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

    TableRow.LayoutParams cellFillerLayoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
    cellFillerLayoutParams.setMargins(computedCellMarginsInt, 0, computedCellMarginsInt, 0);
    cellFillerLayoutParams.height = computedCellFillerHeight;
    cellFillerLayoutParams.width = getResources().getDimensionPixelSize(R.dimen.monthView_panel_btn_width);

    TableRow currentRow;
    TableLayout monthTl = (TableLayout) findViewById(R.id.month_days_table);
    monthTl.setPadding(getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin), getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
    monthTl.removeAllViews();


    Calendar obtainedToday = Calendar.getInstance();
    int todayYear = obtainedToday.get(Calendar.YEAR);
    int todayMonth = obtainedToday.get(Calendar.MONTH);
    int todayDay = obtainedToday.get(Calendar.DAY_OF_MONTH);


    // A separate calendar walks the days, so shownDate itself is never moved by the drawing.
    Calendar dt = Calendar.getInstance();
    dt.set(Calendar.YEAR, shownDate.get(Calendar.YEAR));
    dt.set(Calendar.MONTH, shownDate.get(Calendar.MONTH));
    dt.set(Calendar.DAY_OF_MONTH, 1);
    dt.set(Calendar.HOUR_OF_DAY, 1);

    // Calendar weekday of the 1st (Sunday is 1), used in the day loop to find where the month's
    // real days begin.
    int firstDayOfMonth = dt.get(Calendar.DAY_OF_WEEK);

    currentRow = new TableRow(getApplicationContext());
    // Setting DAY_OF_WEEK to Sunday jumps within the current week, so the header always starts
    // with Sunday, shown in red, then steps one day at a time through Saturday.
    dt.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
    for (int i = 0; i < 7; i++) {
      TextView textTv = new TextView(getApplicationContext());
      UiHelper.setTextViewAppearance(activity, textTv, R.style.dataForm_labelStyle);
      textTv.setContentDescription("dy" + i);
      textTv.setPadding(0, 0, 0, 0);
      textTv.setTextColor(dt.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? redColor : whiteColor);
      textTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      switch (dt.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.MONDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Mon));
          break;
        case Calendar.TUESDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Tue));
          break;
        case Calendar.WEDNESDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Wed));
          break;
        case Calendar.THURSDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Thu));
          break;
        case Calendar.FRIDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Fri));
          break;
        case Calendar.SATURDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Sat));
          break;
        case Calendar.SUNDAY:
          textTv.setText(activity.getString(R.string.text_weekday_Sun));
          break;
      }
      dt.add(Calendar.DATE, 1);
      currentRow.addView(textTv, cellLayoutParams);
    }
    monthTl.addView(currentRow, rowLayoutParams);

    // One filler row above the weeks and one below keep the grid at roughly the height of six week
    // rows; see addFillerRow.
    int weekCount = countWeeks();
    if (weekCount < 6)
      addFillerRow(weekCount, monthTl, rowLayoutParams, cellLayoutParams, cellFillerLayoutParams, computedViewPadding);

    // Start from the first day
    dt.set(Calendar.YEAR, shownDate.get(Calendar.YEAR));
    // The header loop moved dt, so it is reset to the 1st of the shown month before the week walk.
    dt.set(Calendar.MONTH, shownDate.get(Calendar.MONTH));
    dt.set(Calendar.DAY_OF_MONTH, 1);
    dt.set(Calendar.HOUR_OF_DAY, 1);

    // Go back to the first displayed weekday.
    while (dt.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
      // Steps back at most six days to the Sunday on or before the 1st; for example, if the 1st is
      // a Wednesday, it steps back three days.
      dt.add(Calendar.DAY_OF_MONTH, -1);
    }
    // Loop through all the weeks until we locate the desired month
    DayCell dayTv;
    boolean emptyCell = true;
    // The limit of 52 is never reached: at most six leading blank days plus 31 month days give 37
    // iterations before the month-boundary break.
    for (int i = 0; i < 52; i++) {
      // The walk starts no more than six days before the 1st, so the first weekday match is the
      // 1st itself. From then on emptyCell stays false.
      if (dt.get(Calendar.DAY_OF_WEEK) == firstDayOfMonth)
        emptyCell = false;
      // Each row is added to the table only when the next row starts; the final, possibly partial,
      // row is added after the loop.
      if ((i % 7) == 0) { // New week
        if (i > 0)
          monthTl.addView(currentRow, rowLayoutParams);
        currentRow = new TableRow(getApplicationContext());
        currentRow.setPadding(computedViewPadding, computedViewPadding, computedViewPadding, computedViewPadding);
      }
      dayTv = new DayCell(getApplicationContext(),dt.get(Calendar.YEAR),dt.get(Calendar.MONTH),dt.get(Calendar.DAY_OF_MONTH));
      UiHelper.setTextViewAppearance(activity, dayTv, R.style.dataForm_labelStyle);

      dayTv.setPadding(0, 0, 0, 0);
      // Only days of the shown month get text, styling and a click listener; leading cells stay
      // blank and do nothing when tapped.
      if (emptyCell == false) {
        dayTv.setTextColor(Color.WHITE);

        boolean isToday = false;
        if (dt.get(Calendar.YEAR) == todayYear && dt.get(Calendar.MONTH) == todayMonth && dt.get(Calendar.DAY_OF_MONTH) == todayDay)
          isToday = true;

        boolean isFromDay = false;
        if (dt.get(Calendar.YEAR) == fromYear && dt.get(Calendar.MONTH) == fromMonth && dt.get(Calendar.DAY_OF_MONTH) == fromDay)
          isFromDay = true;



        // Days whose weekday is not in visibleWeekDays get the disabled drawables, but they keep
        // the click listener and can still be chosen.
        if (isDayShown(dt.get(Calendar.DAY_OF_WEEK))) {
          if (isToday) {
            dayTv.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.datePickerToday_drawable));
            dayTv.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.datePickerTDtextColor));
            dayTv.setTypeface(null, Typeface.BOLD);
          } else {
            dayTv.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.datePickerDay_drawable));
            dayTv.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
          }
        } else {
          if (isToday) {
            dayTv.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.datePickerDisabledToday_drawable));
            dayTv.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.datePickerTDtextColor));
          dayTv.setTypeface(null, Typeface.BOLD);
          } else {
            dayTv.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.datePickerDisabledDay_drawable));
            dayTv.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
          }
        }

        // The caller's starting date gets red bold text and the marker background. If it is also
        // today, the today background stays.
        if(isFromDay) {
          dayTv.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textRedColor2));
          dayTv.setTypeface(null, Typeface.BOLD);
          if(isToday ==false) {
            dayTv.setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, (isDayShown(dt.get(Calendar.DAY_OF_WEEK)))?R.attr.datePickerMarker1_drawable  : R.attr.datePickerDisabledMarker1_drawable));
          }
        }

        // Copied to a final local so the listener reads this cell's own year, month and day after
        // dayTv is reassigned in later iterations.
        final DayCell finaldayTv = dayTv;
        dayTv.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The result carries the caller's svi value unchanged, the chosen date as to_year,
            // to_month (zero-based) and to_day, and the starting date as fy, fm and fd.
            Intent ret = new Intent();
            ret.putExtra("svi", getIntent().getIntExtra("svi", -1));
            ret.putExtra("to_year", finaldayTv.year);
            ret.putExtra("to_month", finaldayTv.month);
            ret.putExtra("to_day", finaldayTv.day);
            ret.putExtra("fy", fromYear);
            ret.putExtra("fm", fromMonth);
            ret.putExtra("fd", fromDay);
            setResult(RESULT_OK, ret);
            dismiss();
          }
        });
      } else {
        // Leading blank cells get this colour. Its alpha byte is zero, so the cell draws no
        // visible fill.
        dayTv.setBackgroundColor(0x112233);
      }
      dayTv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      if (emptyCell == false) {
        dayTv.setText(dt.get(Calendar.DAY_OF_MONTH) + "");
      }
      // Add day to row & advance to next day
      currentRow.addView(dayTv, cellLayoutParams);
      // The month is read before advancing, so the break fires right after the month's last day is
      // added; for example, after 30 April the next day falls in May.
      int month = dt.get(Calendar.MONTH);
      dt.add(Calendar.DAY_OF_MONTH, 1);

      // Break if past month boundary
      if ((emptyCell == false) && (dt.get(Calendar.MONTH) != month))  // past the final day
        break;
    }
    monthTl.addView(currentRow, rowLayoutParams);//adding last filled row

    // Second filler, below the weeks, matching the one added above them.
    if (weekCount < 6)
      addFillerRow(weekCount, monthTl, rowLayoutParams, cellLayoutParams, cellFillerLayoutParams, computedViewPadding);

    monthTl.refreshDrawableState();
  }

  /**
   * Adds one row holding a single blank cell. A four-week month gets a full-height cell and a
   * five-week month a half-height one, so both come out near six week rows in total.
   */
  private void addFillerRow(int weekCount, TableLayout parent, TableLayout.LayoutParams rowLayoutParams, TableRow.LayoutParams cellLayoutParams, TableRow.LayoutParams cellFillerLayoutParams, int computedViewPadding) {
    DayCell tv;
    TableRow fillerCellRow;
    if (weekCount < 6) {
      fillerCellRow = new TableRow(getApplicationContext());
      fillerCellRow.setPadding(computedViewPadding, computedViewPadding, computedViewPadding, computedViewPadding);
      tv = new DayCell(getApplicationContext(),1,1,1);

      UiHelper.setTextViewAppearance(activity, tv, R.style.dataForm_labelStyle);
      tv.setBackgroundColor(0x112233);
      tv.setPadding(0, 0, 0, 0);
      if (weekCount == 4)
        fillerCellRow.addView(tv, cellLayoutParams);
      else
        fillerCellRow.addView(tv, cellFillerLayoutParams);
      parent.addView(fillerCellRow, rowLayoutParams);
    }
  }

  /**
   * Maps a Calendar weekday (Sunday 1 to Saturday 7) to the Monday-1 to Sunday-7 numbering of
   * visibleWeekDays: Sunday becomes 8 and is checked as 7, while Monday (2) is checked as 1. With
   * "1,2,3,4,5", Saturday (7, checked as 6) is not found, so the result is false. An empty setting
   * hides every day.
   */
  private boolean isDayShown(int dow) {
    if (visibleWeekDays.length() == 0)
      return false;

    String[] visibleDays = visibleWeekDays.split(",");
    boolean found = false;
    for (String day : visibleDays) {
      if (dow == Calendar.SUNDAY)
        dow = 8;
      if (Integer.parseInt(day) == (dow - 1)) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Counts the week rows buildMonthView will draw, using the same walk from the Sunday before the
   * 1st to the month's end. For example, a 28-day month starting on a Sunday runs i from 0 to 27
   * and increments at 7, 14 and 21, so it returns 4.
   */
  private int countWeeks() {
    Calendar dt = Calendar.getInstance();
    dt.set(Calendar.YEAR, shownDate.get(Calendar.YEAR));
    dt.set(Calendar.MONTH, shownDate.get(Calendar.MONTH));
    dt.set(Calendar.DAY_OF_MONTH, 1);
    dt.set(Calendar.HOUR_OF_DAY, 1);

    int firstDayOfMonth = dt.get(Calendar.DAY_OF_WEEK);

    // Go back to the first displayed weekday.
    while (dt.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
      dt.add(Calendar.DAY_OF_MONTH, -1);
    }
    // Starts at one for the first row; each further multiple of seven opens another row.
    int ret = 1;
    // Loop through all the weeks until we locate the desired month
    boolean emptyCell = true;

    for (int i = 0; i < 52; i++) {
      if (dt.get(Calendar.DAY_OF_WEEK) == firstDayOfMonth)
        emptyCell = false;
      if ((i % 7) == 0) { // New week
        if (i > 0)
          ret++;
      }
      int month = dt.get(Calendar.MONTH);
      dt.add(Calendar.DAY_OF_MONTH, 1);

      // Break if past month boundary
      if ((emptyCell == false) && (dt.get(Calendar.MONTH) != month))  // past the final day
        break;
    }
    return ret;
  }




  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    UiHelper.applyDialogThemeFromPrefs(activity);

    whiteColor = UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor);
    redColor = UiHelper.getColorFromAttr(activity, R.attr.textRedColor);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.date_picker_act);

    Intent intent = getIntent();
    // The extras y, m and d are each optional, and -1 marks a missing one.
    fromYear = intent.getIntExtra("y", -1);
    fromMonth = intent.getIntExtra("m", -1);
    fromDay = intent.getIntExtra("d", -1);
    // Only when all three are present does the grid open on that month; otherwise shownDate keeps
    // the current date. Minutes and seconds are zeroed and the hour is set to 1, as in the day
    // walks.
    if(fromYear!=-1 && fromMonth!=-1 && fromDay!=-1) {
      shownDate.set(Calendar.SECOND, 0);
      shownDate.set(Calendar.MINUTE, 0);
      shownDate.set(Calendar.HOUR_OF_DAY, 1);
      shownDate.set(Calendar.YEAR, fromYear);
      shownDate.set(Calendar.MONTH, fromMonth);
      shownDate.set(Calendar.DAY_OF_MONTH, fromDay);
    }

    // visibleWeekDays comes from the stored configuration, replacing the all-days default.
    ContentValues tmpRmdata = SettingsStore.readConfigValues(activity);
    visibleWeekDays = tmpRmdata.getAsString(activity.getString(R.string.app_cfg_param_show_days));

    ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonthAbbrev(shownDate) + " " + shownDate.get(Calendar.YEAR) + "");
    // Both arrows share shiftMonth, which tells them apart by view id.
    findViewById(R.id.date_arr_left).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shiftMonth(v);
      }
    });
    findViewById(R.id.date_arr_right).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shiftMonth(v);
      }
    });
    // Returns the current date rather than a tapped cell, with the same extras as a day click.
    findViewById(R.id.go_today_btn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Calendar today = Calendar.getInstance();
        Intent ret = new Intent();
        ret.putExtra("svi", getIntent().getIntExtra("svi", -1));
        ret.putExtra("to_year", today.get(Calendar.YEAR));
        ret.putExtra("to_month", today.get(Calendar.MONTH));
        ret.putExtra("to_day", today.get(Calendar.DAY_OF_MONTH));
        ret.putExtra("fy", fromYear);
        ret.putExtra("fm", fromMonth);
        ret.putExtra("fd", fromDay);
        setResult(RESULT_OK,ret);
        dismiss();
      }
    });


  }

  @Override
  protected void onDestroy() {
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

    // The grid is built in onStart rather than onCreate, so it is redrawn each time the activity
    // becomes visible again.
    buildMonthView();
  }


  /**
   * Moves the shown month back one for the left arrow and forward one for any other view. The
   * change is applied only if the resulting year stays within 1970 to 2100.
   */
  private boolean shiftMonth(View v) {
    int modif = 0;
    if (v.getId() == R.id.date_arr_left)
      modif = -1;
    else
      modif = 1;
    // A copy is shifted first, so a rejected move leaves shownDate untouched; for example, from
    // January 1970 the left arrow gives December 1969 and nothing changes.
    Calendar testDate = Calendar.getInstance();
    testDate.setTimeInMillis(shownDate.getTimeInMillis());
    testDate.add(Calendar.MONTH, modif);
    if (testDate.get(Calendar.YEAR) >= 1970 && testDate.get(Calendar.YEAR) <= 2100) {
      // Adding a month clamps the day, so 31 January plus one month gives 28 or 29 February. Only
      // the year and month are displayed.
      shownDate.add(Calendar.MONTH, modif);
      ((TextView) findViewById(R.id.top_center_tv)).setText(DateTimeFormats.formatMonthAbbrev(shownDate) + " " + shownDate.get(Calendar.YEAR) + "");
      buildMonthView();
    }
    return false;
  }

  /**
   * Closes the picker after setResult has been called, so the caller receives the chosen date.
   */
  private void dismiss() {
    activity.finish();
  }

}
