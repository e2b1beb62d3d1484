/*
 * Maps reminder codes -1 and 1 to 10 to a reminder instant, a button label and a clock icon, and
 * runs the dialog that picks one. Codes 1 to 6 lie 5, 15, 30, 60, 120 or 240 minutes before the
 * event; codes 7 to 10 fall at 8:00, 11:00, 16:00 or 19:00 on the previous day; -1 means no
 * reminder. showReminderDialog labels each button via buttonIdToCode and getReminderLabel, and
 * dispatchDialogAction sends the chosen code and label to the caller's Handler.Callback. A new
 * code must be added to all four switches.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import gmin.app.lib.modcsappcommon.StyledDialog;

import java.util.Calendar;

/**
 * Reminder Time calculations 
 *
 */
public class ReminderTimeCalc {

    /**
     * Mapping reminder types to the reminder time in millis
     */
    public static long getReminderTime(int reminderType, long eventMillis) {

        // Only seconds are cleared; the milliseconds of eventMillis stay in the result.
        Calendar eventCal = Calendar.getInstance();
        eventCal.setTimeInMillis(eventMillis);
        // reset seconds
        eventCal.set(Calendar.SECOND, 0);

        /** Take care of reminders relative to the event time */
        switch (reminderType) {
            // Example: an event at 10:00:30 with code 2 gives 09:45:00 the same day; add() carries
            // across midnight, so code 4 on an event at 00:30 gives 23:30 the day before.
            case 1:
                eventCal.add(Calendar.MINUTE, -5);
                break;
                
                 case 2:
                eventCal.add(Calendar.MINUTE, -15);
                break;
                
                case 3:
                eventCal.add(Calendar.MINUTE, -30);
                break;
                
            case 4:
                eventCal.add(Calendar.MINUTE, -60);
                break;
                
            case 5:
                eventCal.add(Calendar.MINUTE, -120);
                break;
                
            case 6:
                eventCal.add(Calendar.MINUTE, -240);
                break;

            /** Take care of reminders relative to the previous day */
            case 7:
                // Example: code 7 on an event at 14:30 on the 3rd gives 08:00 on the 2nd, whatever
                // the event's own hour and minute.
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 8);
                eventCal.set(Calendar.MINUTE, 0);
                break;

            case 8:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 11);
                eventCal.set(Calendar.MINUTE, 0);
                break;

            case 9:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 16);
                eventCal.set(Calendar.MINUTE, 0);
                break;
                
            case 10:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 19);
                eventCal.set(Calendar.MINUTE, 0);
                break;
        }

        // Code -1 returns -1 instead of a time; any other code without a case, such as 0 or 11,
        // returns the event time with seconds cleared.
        return reminderType == -1 ? -1
                : eventCal.getTimeInMillis();
    }

    /**
     * Mapping reminder types to the reminder label
     */
    public static String getReminderLabel(Context ctx, int btnId) {

        // The current date is only a base for the day-before cases, which overwrite hour and
        // minute, so those labels never depend on the current time.
        Calendar eventCal = Calendar.getInstance();

        // remove seconds from current
        eventCal.set(Calendar.SECOND, 0);

        // Callers pass a reminder code here, not a view id.
        switch (btnId) {
            case -1:
                return ctx.getString(R.string.text_No);

            case 1:
                return 5 + " " + ctx.getString(R.string.text_unit_minutes);

            case 2:
                return 15 + " " + ctx.getString(R.string.text_unit_minutes);

            case 3:
                return 30 + " " + ctx.getString(R.string.text_unit_minutes);

            case 4:

                return 1 + " " + ctx.getString(R.string.text_unit_hours);
            case 5:
                return 2 + " " + ctx.getString(R.string.text_unit_hours);
            case 6:
                return 4 + " " + ctx.getString(R.string.text_unit_hours);

            case 7:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 8);
                eventCal.set(Calendar.MINUTE, 0);
                // Day-before labels are the fixed hour formatted by
                // DateTimeFormats.formatTimeOfDay, followed by the day-before text.
                return DateTimeFormats.formatTimeOfDay(ctx, eventCal.get(Calendar.HOUR_OF_DAY),
                        eventCal.get(Calendar.MINUTE)) + " " + ctx.getString(R.string.text_rmd_dayBefore);

            case 8:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 11);
                eventCal.set(Calendar.MINUTE, 0);
                
                return DateTimeFormats.formatTimeOfDay(ctx, eventCal.get(Calendar.HOUR_OF_DAY),
                        eventCal.get(Calendar.MINUTE)) + " " + ctx.getString(R.string.text_rmd_dayBefore);

            case 9:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 16);
                eventCal.set(Calendar.MINUTE, 0);
                
                return DateTimeFormats.formatTimeOfDay(ctx, eventCal.get(Calendar.HOUR_OF_DAY),
                        eventCal.get(Calendar.MINUTE)) + " " + ctx.getString(R.string.text_rmd_dayBefore);

            case 10:
                eventCal.add(Calendar.DAY_OF_MONTH, -1);
                eventCal.set(Calendar.HOUR_OF_DAY, 19);
                eventCal.set(Calendar.MINUTE, 0);
                
                return DateTimeFormats.formatTimeOfDay(ctx, eventCal.get(Calendar.HOUR_OF_DAY),
                        eventCal.get(Calendar.MINUTE)) + " " + ctx.getString(R.string.text_rmd_dayBefore);
            // Unknown codes, including 0, give an empty label.
            default:
                return "";
        }


    }

    /** Shows standard dialog */
    public static void showReminderDialog(final Activity ctx, String title, int contentViewId, int[] btnIds,
            final Handler.Callback callback) {

        final StyledDialog dialog = new StyledDialog(ctx, R.style.custom_dialog_style);

        dialog.setContentView(contentViewId);
        
        dialog.setTitle(title);
        DateTimeFormats.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        dialog.show();

        // Ids the layout lacks are skipped, and each found view is cast to Button. Labels come
        // from the id's code, so an id unknown to buttonIdToCode is labelled as no reminder.
        for (int i = 0; i < btnIds.length; i++) {
            final Button b = (Button) dialog.findViewById(btnIds[i]);
            // check the button
            if (b == null) {
                continue;
            }
            b.setText(ReminderTimeCalc.getReminderLabel(ctx, buttonIdToCode(ctx, btnIds[i])));
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dispatchDialogAction(v, dialog, callback);
                }
            });
        }

        // cancel
        ((ImageButton) dialog.findViewById(R.id.dlg_cancel_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /** Handler for selected dialog action */
    public static boolean dispatchDialogAction(View view, final Dialog dialog, final Handler.Callback callback) {

        // The message goes to a Handler on the calling thread, so the callback runs after the
        // dialog is dismissed below. arg1 carries the reminder code and obj the button's displayed
        // label text, not a record id as in the contact dialog.
        Handler actionHandler = new Handler(callback);
        Message messageAction = new Message();

        // mapping button type to the reminder action
        messageAction.arg1 = buttonIdToCode(view.getContext(), ((Button) view).getId());

        messageAction.obj = ((Button) view).getText().toString();

        actionHandler.sendMessage(messageAction);
        // close dialog
        dialog.dismiss();

        return true;
    }


    /**
     * Clock icon for the given reminder type, resolved from the theme attribute
     */
    public static int getClockDrawable(Context context, int reminderType) {

        // Codes without a case, including -1, get the "off" clock; the chosen value is a theme
        // attribute that UiHelper.getResourceIdFromAttr turns into a resource id.
        final int icon;
        switch (reminderType) {
            case 1:
                icon = R.attr.ic_clock2_5m_drawable;
                break;
                
            case 2:
                icon = R.attr.ic_clock2_15m_drawable;
                break;
                
            case 3:
                icon = R.attr.ic_clock2_30m_drawable;
                break;
            case 4:
                icon = R.attr.ic_clock2_1h_drawable;
                break;
            case 5:
                icon = R.attr.ic_clock2_2h_drawable;
                break;
            case 6:
                icon = R.attr.ic_clock2_4h_drawable;
                break;

            /** Take care of reminders relative to the previous day */
            case 7:
                icon = R.attr.ic_clock2_8am_drawable;
                break;
                
            case 8:
                icon = R.attr.ic_clock2_11am_drawable;
                break;
                
            case 9:
                icon = R.attr.ic_clock2_4pm_drawable;
                break;
            case 10:
                icon = R.attr.ic_clock2_7pm_drawable;
                break;
            default:
                icon = R.attr.ic_clock2_off_drawable;
                break;
        }


        return UiHelper.getResourceIdFromAttr(context, icon);
    }

    /**
     * Turns a reminder button id from the dialog layout into its code. Unknown ids return -1, the
     * same as the no-reminder button, so they read as no reminder in labels, icons and
     * getReminderTime.
     */
    static int buttonIdToCode(Context ctx, int buttonId) {

        // mapping button type to the reminder action
        switch (buttonId) {
            case R.id.btn_normd:
                return -1;
                
            case R.id.rmd_5m:
                return 1;
                
            case R.id.rmd_15m:
                return 2;
                
            case R.id.rmd_30m:
                return 3;
                
            case R.id.rmd_1h:
                return 4;
                
            case R.id.rmd_2h:
                return 5;
                
            case R.id.rmd_4h:
                return 6;

            /** Take care of reminders relative to the previous day */    
            case R.id.rmd_1d8:
                return 7;
                
            case R.id.rmd_1d11:
                return 8;
                
            case R.id.rmd_1d16:
                return 9;
                
            case R.id.rmd_1d19:
                return 10;
            default:
                return -1;
        }


    }


}
