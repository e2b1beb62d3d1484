/*
 * RecyclerView adapter for the history log in ActHistoryLog, with tap-to-inspect and long-press
 * multi-selection. bindRow checks each entry's reservationId to decide between a reservation row
 * and a to-do row, loads the stored values through EntryStore, fills and shows the matching views,
 * tints the row by selection state and installs a touch listener. The listener times each press. A
 * short tap asks the activity to show the footer. A press of 700 ms or more toggles the entry's
 * selected flag and switches the header's top-right button between a trash button and the
 * log-length icon. Selection state lives in the HistoryEntry objects and is read back through
 * hasSelected and getSelectedIds.
 */
package gmin.app.reservations.ts.free.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.DateTimeFormats;
import gmin.app.reservations.servant.free.UiHelper;
import gmin.app.reservations.servant.free.EntryStore;
import gmin.app.reservations.servant.free.UserRepository;
import gmin.app.reservations.servant.free.AppointmentDao;
import gmin.app.reservations.servant.free.ReservationDb;

import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends RecyclerView.Adapter
{
    /**
     * Holds the inflated row layout. Child views are looked up from rowView on each bind.
     */
    public static class RowHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout rowView;

        public RowHolder(LinearLayout r)
        {
            super(r);
            rowView=r;
        }
    }

    /**
     * Static, so it is shared by every HistoryAdapter instance, and each constructor call replaces
     * the list for all of them.
     */
    private static ArrayList<HistoryEntry> entries;
    private ActHistoryLog activity;
    private ReservationDb db;

    /**
     * Set to true by a long press and to false by a short tap. After a touch, it decides whether
     * the header button is updated or the footer is shown.
     */
    private boolean selectionMode=false;

    // Constructor
    public HistoryAdapter(ActHistoryLog _activity, ReservationDb _db, ArrayList<HistoryEntry> _entries)
    {
        activity=_activity;
        db=_db;
        entries=_entries;
    }

    /**
     * A selected row gets a translucent gray background (alpha 0x50), and all eight text views get
     * the gray text color. An unselected row gets a fully transparent background (alpha 0x00) and
     * its per-view theme colors back. This is called after each bind and each long press, so the
     * colors always follow the current selected flag.
     */
    private void tintRow(RowHolder holder, final int position)
    {
        if(entries.get(position).selected)
        {
            holder.rowView.setBackgroundColor(0x50B0B0B0);
            // Despite its name, this array holds view ids, not colors.
            int colors[]={ R.id.td_due_date_tv, R.id.grp_name_tv, R.id.item_name_tv, R.id.updt_comment_tv,
                    R.id.rsv_date_tv, R.id.rsv_resource_name_tv, R.id.rsv_employee_tv, R.id.rsv_participants_tv };
            for(int color:colors)
                ((TextView) holder.rowView.findViewById(color)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textGrayColor));
        }
        else
        {
            holder.rowView.setBackgroundColor(0x00112233);
            ((TextView) holder.rowView.findViewById(R.id.td_due_date_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_r6));
            ((TextView) holder.rowView.findViewById(R.id.grp_name_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
            ((TextView) holder.rowView.findViewById(R.id.item_name_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));

            ((TextView) holder.rowView.findViewById(R.id.rsv_date_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_r6));
            ((TextView) holder.rowView.findViewById(R.id.rsv_resource_name_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_r5));
            ((TextView) holder.rowView.findViewById(R.id.rsv_employee_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_r5));
            ((TextView) holder.rowView.findViewById(R.id.rsv_participants_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_r2));

            ((TextView) holder.rowView.findViewById(R.id.updt_comment_tv)).setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textColor_r3));
        }
    }

    /**
     * Used when an entry has no stored values. It empties the eight text views and resets the
     * background. It also removes the touch listener, so a recycled holder cannot act on the entry
     * it was last bound to.
     */
    private void clearRow(RowHolder holder)
    {
        int ids[]={ R.id.td_due_date_tv, R.id.grp_name_tv, R.id.item_name_tv, R.id.updt_comment_tv,
                R.id.rsv_date_tv, R.id.rsv_resource_name_tv, R.id.rsv_employee_tv, R.id.rsv_participants_tv };
        for(int id:ids)
            ((TextView) holder.rowView.findViewById(id)).setText("");
        holder.rowView.setBackgroundColor(0x00112233);
        holder.rowView.setOnTouchListener(null);
    }

    /**
     * Reads the stored log-length setting from the activity's private preferences (default 3) and
     * maps each value from 1 to 5 to a theme icon attribute. For example, the default 3 selects
     * ic_listlen_7d_drawable.
     */
    private void updateLogLengthIcon()
    {
        SharedPreferences preferences=activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int showEntriesNewerThan=preferences.getInt(activity.getString(R.string.appShPref_viewHistoryLogLen), 3);

        int attr= -1;
        switch(showEntriesNewerThan)
        {
            case 1:
                attr = R.attr.ic_listlen_0d_drawable;
                break;
            case 2:
                attr = R.attr.ic_listlen_2d_drawable;
                break;
            case 3:
                attr = R.attr.ic_listlen_7d_drawable;
                break;
            case 4:
                attr = R.attr.ic_listlen_30d_drawable;
                break;
            case 5:
                attr = R.attr.ic_listlen_all_drawable;
                break;
        }
        ((ImageView)activity.findViewById(R.id.top_right_btn)).setImageResource(UiHelper.getResourceIdFromAttr(activity, attr));
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount()
    {
        // A null list reports zero rows instead of throwing.
        if(entries==null) return 0;
        else return entries.size();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createHolder(parent, viewType);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindRow((RowHolder)holder, position);
    }

    /**
     * A reservationId greater than 0 marks a reservation row. Zero or a negative value is bound as
     * a to-do row. Both kinds load their stored values by entryId.
     */
    public void bindRow(final RowHolder holder, final int position)
    {
        Calendar cal=Calendar.getInstance();
        ContentValues entry;
        if(entries.get(position).reservationId>0)
        {
            entry=EntryStore.getEntryValues(entries.get(position).entryId, activity, db);
            // With no stored values, the row is cleared and nothing more is bound for it.
            if(entry==null || entry.size()==0) { clearRow(holder); return; }

            ((ImageView) holder.rowView.findViewById(R.id.row_ico)).setImageResource(UiHelper.getResourceIdFromAttr(activity, R.attr.ic_go2cal_drawable));

            // The reservation start time is shown as date and time. To-do rows show only the full
            // date of the due time.
            cal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.tc_hist_rsv_from_ts)));
            ((TextView)holder.rowView.findViewById(R.id.rsv_date_tv)).setText(DateTimeFormats.formatDateTime(activity, cal));

            ((TextView) holder.rowView.findViewById(R.id.rsv_resource_name_tv)).setText(entry.getAsString(activity.getString(R.string.tc_hist_rsv_resource_text)));
            String personName, personsList="";
            // Participant ids are resolved to display names, skipping any that come back empty,
            // and joined with ", ". For example, names "X", "" and "Y" give "X, Y".
            for(long personId:AppointmentDao.parseIdList(entry.getAsString(activity.getString(R.string.tc_hist_rsv_participants_text))))
            {
                personName=UserRepository.getDisplayName(activity, db, personId, 2);
                if(personName==null || personName.isEmpty()) continue;
                if(!personsList.isEmpty()) personsList+=", ";
                personsList+=personName;
            }
            ((TextView)holder.rowView.findViewById(R.id.rsv_participants_tv)).setText(personsList);

            // Visibility is set on every bind because holders are recycled between reservation
            // rows and to-do rows, and the views from the other kind must not stay visible.
            holder.rowView.findViewById(R.id.rsv_employee_tv).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.rsv_date_tv).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.rsv_resource_name_tv).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.rsv_participants_tv).setVisibility(View.VISIBLE);

            holder.rowView.findViewById(R.id.td_due_date_tv).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.grp_name_tv).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.item_name_tv).setVisibility(View.GONE);
        }
        else
        {
            ((ImageView) holder.rowView.findViewById(R.id.row_ico)).setImageResource(UiHelper.getResourceIdFromAttr(activity, R.attr.ic_tdl_tasksonly_drawable));

            entry=EntryStore.getEntryValues(entries.get(position).entryId, activity, db);
            if(entry==null || entry.size()==0) { clearRow(holder); return; }

            cal.setTimeInMillis(entry.getAsLong(activity.getString(R.string.tc_hist_td_due_ts)));
            ((TextView)holder.rowView.findViewById(R.id.td_due_date_tv)).setText(DateTimeFormats.formatFullDate(activity, cal));

            ((TextView)holder.rowView.findViewById(R.id.grp_name_tv)).setText(entries.get(position).groupName);
            ((TextView)holder.rowView.findViewById(R.id.item_name_tv)).setText(entries.get(position).itemName);

            holder.rowView.findViewById(R.id.td_due_date_tv).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.grp_name_tv).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.item_name_tv).setVisibility(View.VISIBLE);
            holder.rowView.findViewById(R.id.rsv_date_tv).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.rsv_resource_name_tv).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.rsv_participants_tv).setVisibility(View.GONE);
            holder.rowView.findViewById(R.id.rsv_employee_tv).setVisibility(View.GONE);
        }


        ((TextView)holder.rowView.findViewById(R.id.updt_comment_tv)).setText(entries.get(position).updateComment);

        tintRow(holder, position);

        // Short tap opens the footer info, long press (>= 700 ms) toggles selection
        holder.rowView.setOnTouchListener(new View.OnTouchListener()
        {
            // The time of the last ACTION_DOWN. The elapsed time at ACTION_UP decides between a
            // tap and a long press.
            long downTime=-1;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction()==MotionEvent.ACTION_DOWN)
                {
                    downTime=System.currentTimeMillis();
                    // Gives pressed feedback until the gesture ends.
                    holder.rowView.setBackgroundColor(0x55A9A9A9);
                }
                else if(event.getAction()==MotionEvent.ACTION_CANCEL)
                {
                    // 0xC0C0C0 has an alpha of 0, so it clears the pressed highlight. A selected
                    // row keeps its tint.
                    if(!entries.get(position).selected) holder.rowView.setBackgroundColor(0xC0C0C0);
                }
                else if(event.getAction()==MotionEvent.ACTION_UP)
                {
                    // A release 850 ms after the press is a long press and toggles selection. A
                    // release after 300 ms is a short tap.
                    long heldTime=System.currentTimeMillis()-downTime;
                    if(heldTime>=700)
                    {
                        // Any long press enters selection mode, whether it selects or unselects
                        // the entry.
                        selectionMode=true;
                        if(entries.get(position).selected)
                        {
                            entries.get(position).selected=false;
                            holder.rowView.setBackgroundColor(0xC0C0C0);
                        }
                        else
                        {
                            entries.get(position).selected=true;
                        }
                    }
                    else
                    {
                        // A short tap never changes selection. On an unselected row it shows the
                        // footer and returns early, skipping the re-tint and the header update. On
                        // a selected row it falls through, re-tints, and shows the footer in the
                        // else below.
                        selectionMode=false;
                        if(!entries.get(position).selected)
                        {
                            holder.rowView.setBackgroundColor(0xC0C0C0);
                            activity.showFooter(entries.get(position).entryId);
                            return true;
                        }
                    }

                    tintRow(holder, position);

                    // While any entry is selected, the top-right button becomes a clickable trash
                    // button, white for theme index below 4 and black otherwise. Once nothing is
                    // selected, the button's background is restored, clicks are disabled and the
                    // log-length icon comes back. The footer info bar is hidden in both cases.
                    if(selectionMode)
                    {
                        if(hasSelected())
                        {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.actHeaderSearchButtonBg));
                            activity.findViewById(R.id.top_right_btn).setClickable(true);
                            if(UiHelper.getThemeIndex(activity)<4)
                                ((ImageView)activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_white);
                            else
                                ((ImageView)activity.findViewById(R.id.top_right_btn)).setImageResource(R.drawable.ic_trash_black);
                        }
                        else
                        {
                            activity.findViewById(R.id.top_right_btn).setBackgroundResource(UiHelper.getResourceIdFromAttr(activity, R.attr.todoRowBackground));
                            activity.findViewById(R.id.top_right_btn).setClickable(false);
                            updateLogLengthIcon();
                        }
                        activity.findViewById(R.id.fotter_infobar_rl).setVisibility(View.GONE);
                    }
                    else
                        activity.showFooter(entries.get(position).entryId);

                }
                return true;
            }
        });

    }

    public RowHolder createHolder(ViewGroup parent, int viewType)
    {
        // The parent is passed so the row gets its layout parameters, but attachToRoot is false
        // because RecyclerView attaches the view itself.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row, parent, false);
        RowHolder vh = new RowHolder(v);
        return vh;
    }

    // ----------------------------------------------------------
    //          SELECTION
    // ----------------------------------------------------------

    public boolean hasSelected()
    {
        // Stops at the first selected entry. An empty list gives false.
        for(HistoryEntry entry:entries)
            if(entry.selected) return true;
        return false;
    }

    /**
     * Returns the selected entryIds in list order, or an empty list when nothing is selected.
     */
    public ArrayList<Long> getSelectedIds()
    {
        ArrayList<Long> selectedIds=new ArrayList<>();
        for(HistoryEntry entry:entries)
            if(entry.selected) selectedIds.add(entry.entryId);
        return selectedIds;
    }
}
