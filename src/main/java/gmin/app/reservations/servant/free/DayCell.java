package gmin.app.reservations.servant.free;

import android.content.Context;
import android.widget.TextView;

/**
 * One day of a month grid. The date is stored as given (month 0-based, as Calendar has it), so a
 * click handler can read it back; the caller sets the text and the look.
 */
public class DayCell extends TextView {

    public int year, month, day;

    public DayCell(Context context, int year, int month, int day) {
        super(context);
        this.year = year;
        this.month = month;
        this.day = day;
    }
}
