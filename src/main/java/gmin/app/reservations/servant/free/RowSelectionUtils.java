/*
 * Helpers for the reservation list screen. highlightSearch cuts a text to a window around the
 * first match of a search term and colours every match. loadTimestamp and saveTimestamp keep two
 * timestamps in private preferences. The remaining methods work on the checkbox rows inside
 * cb_rows_ll, where each LinearLayout row holds RecipientCheckBox views and any other child is
 * skipped. bindCheckAll drives those checkboxes from all_cb, countCheckedRows reads them, and
 * toggleRowsVisibility shows or hides the rows, their header and the delete button together.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

public class RowSelectionUtils {

    /**
     * Newlines become spaces first so the result stays on one line. When the first match sits past
     * iMax/2, the text is cut to start iMax/2 characters before it and gets a leading "...".
     * Anything beyond iMax characters is then cut and gets a trailing "...", so the result can
     * reach iMax+3 characters. Example: "a quick brown fox jumps" with "fox" and iMax 20 matches
     * at 14, becomes "...ick brown fox jumps" (22 chars), then "...ick brown fox jum...". Matching
     * ignores case.
     */
    static public SpannableString highlightSearch(final Context context, String sTxt, String sSearch, int iMax, boolean bEnableSearchHighlighting) {
        sTxt = sTxt.replace("\n", " ");
        int iMatchedIndex = sTxt.toLowerCase().indexOf(sSearch.toLowerCase());
        if (iMatchedIndex > iMax / 2) {
            sTxt = "..." + sTxt.substring(sTxt.toLowerCase().indexOf(sSearch.toLowerCase()) - iMax/2);
        }
        if (sTxt.length() > iMax){
            sTxt = sTxt.substring(0, iMax ) + "..." ;
        }
        SpannableString spanStr2= new SpannableString(sTxt);
        int start;
        int end = 0;
        // do not mark search text if search highlighting is not enabled
        if (!bEnableSearchHighlighting) {
            return spanStr2;
        }
        // Terms with fewer than two non-blank characters are left unmarked, but the trimmed text
        // is still returned.
        if (sSearch == null || sSearch.trim().length() < 2) {
            return spanStr2;
        }
        final int markerBackgroundColor = 0x33BBBBBB;
        int textHighlightColor = UiHelper.getColorFromAttr(context, R.attr.textGreenColor);
        // Theme indexes of 4 and above switch the match text colour from the green attribute to
        // the red one; the background tint stays the same.
        if (  UiHelper.getThemeIndex(context) >= 4 )	{
            textHighlightColor = UiHelper.getColorFromAttr(context, R.attr.textRedColor);
        }
        // end moves to one past each match start, so the next search begins inside the previous
        // match and overlapping matches are marked too. For example, "aa" in "aaa" is marked at 0
        // and at 1; each pair of spans covers the full term length.
        while (end < sTxt.length()) {
            int iStart = sTxt.toLowerCase().indexOf(sSearch.toLowerCase(), end);
            if (iStart >= 0) {
                start = iStart;
                end = start + 1;
                spanStr2.setSpan(new BackgroundColorSpan(markerBackgroundColor), start, start + sSearch.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanStr2.setSpan(new ForegroundColorSpan(textHighlightColor), start, start + sSearch.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else
                break;
        }
        return spanStr2;
    }

    /**
     * The preference file name doubles as the key, chosen by showDate2select, so each flag has its
     * own stored value and saveTimestamp writes to the same place. With nothing stored, true gives
     * today at 00:00:00 and false gives 23:58:00 on the same day next month. Any exception is
     * swallowed and the calendar's current value is returned, which is the present time if the
     * failure comes before any field was set.
     */
    static public long loadTimestamp(final Context context, boolean showDate2select) {
        long res;
        final String PREFS_NAME = showDate2select ? "spsft" : "spstt";
        Calendar cal = Calendar.getInstance(); // defaults to now when nothing is stored
        try {
            SharedPreferences p1 = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if ( p1.contains(PREFS_NAME) ) {
                res = p1.getLong(PREFS_NAME, 0);
                cal.setTimeInMillis(res);
            }
            else {
                if ( showDate2select)	{
                    // start of today
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                }
                else	{
                    // end of the same day one month ahead
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 58);
                    cal.add(Calendar.MONTH, 1);
                }
            }
        } catch (Exception ex) {
        }
        return cal.getTimeInMillis();
    }

    static public void saveTimestamp(final Context context, boolean showDate2select, long payload){
        final String PREFS_NAME = showDate2select ? "spsft" : "spstt";
        try {
            SharedPreferences p1 = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor p2 = p1.edit();
            p2.putLong(PREFS_NAME, payload);
            // commit() writes synchronously, so a loadTimestamp call right after sees the new
            // value; any exception is ignored.
            p2.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Counts ticked RecipientCheckBox views one level inside each LinearLayout row of cb_rows_ll;
     * other children are skipped and an empty list gives 0. The ticked appointments are deleted
     * only when bRmdEnabled is false and settings is given.
     */
    static int countCheckedRows(final Activity activity, ReservationDb settings, boolean bRmdEnabled) {
        int iCbRowsCnt = 0;
        LinearLayout cb_ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
        // iterate all rows and count ticked row checkboxes
        for (int i = 0; i < cb_ll.getChildCount(); ++i) {
            if (cb_ll.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row_ll = (LinearLayout) cb_ll.getChildAt(i);
                for (int j1 = 0; j1 < row_ll.getChildCount(); ++j1) {
                    if (row_ll.getChildAt(j1) instanceof RecipientCheckBox) {
                        if (((RecipientCheckBox) row_ll.getChildAt(j1)).isChecked()) {
                            ++iCbRowsCnt;
                            // Deletion happens inside the counting loop, so each ticked row is
                            // deleted as it is counted; the checkbox views themselves stay in the
                            // layout.
                            if (!bRmdEnabled && settings != null) {
                                String sId = ((RecipientCheckBox) row_ll.getChildAt(j1)).getValue();
                                // The checkbox value must parse as a long appointment id.
                                // Otherwise Long.parseLong throws NumberFormatException and leaves
                                // this method with earlier rows already deleted.
                                AppointmentDao.deleteAppointment(Long.parseLong(sId), activity, settings);
                            }
                        }
                    }
                }
            }
        }
        return iCbRowsCnt;
    }

    /**
     * The listener looks up cb_rows_ll on every change rather than once, so rows added after
     * binding are covered too. Any change to all_cb, by the user or from code, pushes its new
     * state to every row checkbox.
     */
    static void bindCheckAll(final Activity activity) {
        CheckBox CboxAll = (CheckBox) activity.findViewById(R.id.all_cb);
        CboxAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean newState) {
                if (null == activity)
                    return;
                LinearLayout cb_ll = (LinearLayout) activity.findViewById(R.id.cb_rows_ll);
                // set every row checkbox to the new state
                for (int i = 0; i < cb_ll.getChildCount(); ++i) {
                    if (cb_ll.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout row_ll = (LinearLayout) cb_ll.getChildAt(i);
                        for (int j1 = 0; j1 < row_ll.getChildCount(); ++j1) {
                            if (row_ll.getChildAt(j1) instanceof RecipientCheckBox) {
                                ((RecipientCheckBox) row_ll.getChildAt(j1)).setChecked(newState);
                            }
                        }
                    }
                }
            }
        });
    }

    static void toggleRowsVisibility(final Activity activity) {
        // Only the header row's visibility is read, and the rows container and delete button are
        // set to the same result, so all three end up matching. Any state other than VISIBLE,
        // including INVISIBLE, leads to VISIBLE.
        int iVisibility = ((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll)).getVisibility();
        ((RelativeLayout) activity.findViewById(R.id.allCboxRow_ll)).setVisibility(iVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        ((LinearLayout) activity.findViewById(R.id.cb_rows_ll)).setVisibility(iVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        ((ImageButton) activity.findViewById(R.id.delBtn_btn)).setVisibility(iVisibility == View.VISIBLE ? View.GONE : View.VISIBLE);
    }


}
