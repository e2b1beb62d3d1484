/*
 * A plain button that records its grid row and column, a width and height, and booked and selected
 * flags. All are set by the constructor and stay public for callers to change.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.widget.Button;

public class SlotButton extends Button{

    public int row, column, width, height;
    public boolean booked, selected;

    public SlotButton(Context c, int row, int column, int width, int height, boolean booked, boolean selected) {
        super(c);
        this.row = row;
        this.column = column;
        this.width = width;
        this.height = height;
        this.booked = booked;
        this.selected = selected;
    }


}
