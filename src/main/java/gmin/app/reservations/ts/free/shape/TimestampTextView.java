/*
 * A text view carrying a public timestamp, given at construction and readable from the view later.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.widget.TextView;

public class TimestampTextView extends TextView
{
    public long timestamp;

    public TimestampTextView(Context context, long timestamp) {
        super(context);
        this.timestamp = timestamp;
    }
}
