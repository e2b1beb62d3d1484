/*
 * A linear layout that holds one calendar date (day, month, year) and its own selection flag.
 * select, deselect and reset change that flag, and the overridden isSelected reports it instead of
 * the normal View selection state. The short constructors leave the date at zero and selectable
 * false.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DayLinearLayout extends LinearLayout
{

    public int day, month, year;
    private boolean selected,selectable;
    public float scale;
    Context context;

    public DayLinearLayout(Context context) {
        super(context);
    }

    public DayLinearLayout(Context context, int day, int month, int year, boolean selectable)
    {
        super(context);
        this.context = context;
        this.day = day;
        this.month = month;
        this.year = year;
        this.selectable = selectable;

        // Both branches leave selected false, so every day built here starts unselected. Only the
        // stored selectable flag differs.
        if(selectable) {
            this.selected = false;
            this.reset();
        }
        //unselectable days
        else
            this.deselect();
    }

    public DayLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void deselect()
    {
        this.selected = false;
    }

    public void select()
    {
        this.selected = true;
    }

    public void reset()
    {
        this.selected = false;
    }


    public boolean getSelectable() {
        return this.selectable;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }

}
