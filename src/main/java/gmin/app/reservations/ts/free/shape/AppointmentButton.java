package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.widget.Button;

/**
 * One appointment on the calendar grid or in the queue strip. It holds the row id, group, start
 * and duration it was built with; the caller sets its text, colours and size. Queue items are
 * built without a start, so getHour and getMinute return -1 for them. Duration is stored only;
 * nothing here applies it.
 */
public class AppointmentButton extends Button {

    private long appointmentId, servantId;
    private int hour = -1, minute = -1, duration;

    public AppointmentButton(Context context, int appointmentId, long servantId) {
        super(context);
        this.appointmentId = appointmentId;
        this.servantId = servantId;
    }

    public AppointmentButton(Context context, long appointmentId, int hour, int minute, int duration, long servantId, float scale) {
        super(context);
        this.appointmentId = appointmentId;
        this.hour = hour;
        this.minute = minute;
        this.duration = duration;
        this.servantId = servantId;
    }

    public long getAppointmentId() {
        return appointmentId;
    }

    public long getServantId() {
        return servantId;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
