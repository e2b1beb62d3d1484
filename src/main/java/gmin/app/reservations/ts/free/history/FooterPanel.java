/*
 * Fills a footer info panel in the given activity with the details of one history entry.
 * showFooter loads the entry's stored values through EntryStore and branches on the reservation
 * start timestamp. A value of -1 marks a to-do entry, which goes into the to-do layout with due
 * date, title, description and progress. Any other value is shown in the reservation layout with
 * duration label, title, participants, resource, services, description and progress. Most text
 * fields are set and shown when non-empty, or else cleared and hidden, and only the layout for the
 * current kind is left visible, so details from an earlier entry do not linger.
 */
package gmin.app.reservations.ts.free.history;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.EntryStore;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.ReservationDb;

import java.util.Calendar;

public class FooterPanel
{
    /**
     * The activity's content must contain every footer view used here. If EntryStore finds no
     * values, the method returns and the footer keeps whatever it showed before.
     */
    public void showFooter(Activity activity, ReservationDb db, long entryId)
    {
        ContentValues entry=EntryStore.getEntryValues(entryId, activity, db);
        if(entry==null) return;

        String string;
        Calendar cal=Calendar.getInstance();
        // Starts at the completion time. The to-do branch replaces it with the due time when there
        // is one, and the reservation branch replaces it with the start time.
        cal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.tc_hist_complete_ts)));

        // To-do entry (no reservation start time)
        if(entry.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts))==-1)
        {
            // -1 means no due date. The due-date view is then cleared and hidden.
            if(entry.getAsLong(activity.getString(R.string.tc_hist_td_due_ts))!=-1)
            {
                cal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                cal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
                // An empty formatted result is treated the same as having no due date: the view is
                // cleared and hidden.
                string= DateTimeFormats.formatDateTime(activity, cal);
                if(string==null || string.isEmpty())
                {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
                }
                else
                {
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText(string);
                    ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.VISIBLE);
                }
            }
            else
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_due_date_tv)).setVisibility(View.GONE);
            }

            // Title, description and progress below use the same rule: set and shown when
            // non-empty, otherwise cleared and hidden.
            string=entry.getAsString(activity.getString(R.string.tc_hist_title));
            if(string==null || string.isEmpty())
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.GONE);
            }
            else
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setText(string);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_title_tv)).setVisibility(View.VISIBLE);
            }

            string=entry.getAsString(activity.getString(R.string.tc_hist_desc));
            if(string==null || string.isEmpty())
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.GONE);
            }
            else
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setText(string);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_desc_tv)).setVisibility(View.VISIBLE);
            }

            string=entry.getAsString(activity.getString(R.string.tc_hist_progress));
            if(string==null || string.isEmpty())
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText("");
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.GONE);
            }
            else
            {
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setText(string);
                ((TextView) activity.findViewById(R.id.fotter_hist_td_progress_tv)).setVisibility(View.VISIBLE);
            }
            // The reservation layout is hidden so that only the to-do details stay visible.
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.VISIBLE);
        }
        else
        {
            // The employee line is always hidden for reservation entries, and so is the
            // adults/children line further down.
            activity.findViewById(R.id.fotter_rsv_employee_tv).setVisibility(View.GONE);
            cal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            // The duration text is set without an empty check, and the label is always made
            // visible, so a missing value shows as a blank label.
            string=entry.getAsString(activity.getString(R.string.tc_hist_rsv_dur));
            ((TextView) activity.findViewById(R.id.fotter_rsv_rsv_label)).setText(string);
            activity.findViewById(R.id.fotter_rsv_rsv_label).setVisibility(View.VISIBLE);

            string = entry.getAsString(activity.getString(R.string.tc_hist_title));
            if(string!=null && !string.isEmpty())
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_title_tv)).setText(string);
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_title_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_title_tv).setVisibility(View.GONE);
            }

            activity.findViewById(R.id.fotter_rsv_adults_children_tv).setVisibility(View.GONE);

            string = entry.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text));
            // The non-empty check reads the raw stored text, but the participant list is built
            // from the ids parsed out of that text. If none of the ids resolves to a name, the
            // view is still shown with empty text.
            if(string!=null && !string.isEmpty())
            {
                String personName, participants = "";
                // AppointmentDao.parseIdList turns the stored text into ids, and each id is looked
                // up through UserRepository.getDisplayName. For example, if ids 4 and 9 resolve to
                // "Name4" and an empty name, the view shows just "Name4".
                for (long personId : AppointmentDao.parseIdList(entry.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text))))
                {
                    personName = UserRepository.getDisplayName(activity, db, personId, 2);
                    if (personName == null || personName.isEmpty()) continue;
                    // A newline goes only between names, so there is no leading or trailing break.
                    // Two names give "Name4\nName9".
                    if(!participants.isEmpty()) participants+="\n";
                    participants += personName;
                }
                ((TextView)activity.findViewById(R.id.fotter_rsv_participants_tv)).setText(participants);
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_participants_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_participants_tv).setVisibility(View.GONE);
            }
            // Resource, services, description and progress each use the same set-and-show or
            // clear-and-hide rule.
            string = entry.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text));
            if(string!=null && !string.isEmpty())
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_resource_tv)).setText(string);
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_resource_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_resource_tv).setVisibility(View.GONE);
            }

            string = entry.getAsString(activity.getString(R.string.tc_hist_rsv_services_text));
            if(string!=null && !string.isEmpty())
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText(string);
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_srvcs_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_srvcs_tv).setVisibility(View.GONE);
            }

            string = entry.getAsString(activity.getString(R.string.tc_hist_desc));
            if(string!=null && !string.isEmpty())
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_descr_tv)).setText(string);
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_descr_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_descr_tv).setVisibility(View.GONE);
            }

            string = entry.getAsString(activity.getString(R.string.tc_hist_progress));
            if(string!=null && !string.isEmpty())
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_progress_tv)).setText(string);
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.VISIBLE);
            }
            else
            {
                ((TextView)activity.findViewById(R.id.fotter_rsv_progress_tv)).setText("");
                activity.findViewById(R.id.fotter_rsv_progress_tv).setVisibility(View.GONE);
            }
            // The to-do layout is hidden so that only the reservation details stay visible.
            activity.findViewById(R.id.fotter_td_info_ll).setVisibility(View.GONE);
            activity.findViewById(R.id.fotter_rsv_info_ll).setVisibility(View.VISIBLE);



        }

    }
}
