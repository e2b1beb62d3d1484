/*
 * A compat button tagged with a slot number and a list position, plus public checked and
 * highlighted flags that start false for callers to change.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;

import androidx.appcompat.widget.AppCompatButton;

public class SelectableCompatView extends AppCompatButton
{
    public int slot;
    public boolean checked;
    public boolean highlighted = false;
    public int position;

    public SelectableCompatView(Context context, int slot, int position)
    {
        super(context);
        this.slot = slot;
        this.position = position;
        this.checked = false;
    }
}
