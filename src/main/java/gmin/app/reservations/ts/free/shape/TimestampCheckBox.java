/*
 * A check box carrying a public timestamp, set at construction, that callers can read back from
 * the view.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.widget.CheckBox;

public class TimestampCheckBox extends CheckBox {

    public long timestamp;

    public TimestampCheckBox(Context context, long timestamp) {
        super(context);
        this.timestamp = timestamp;
    }
}
