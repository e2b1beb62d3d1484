/*
 * A relative layout with no added behaviour. Its three constructors pass straight to the parent,
 * and the AttributeSet ones let it be inflated from XML layouts.
 */
package gmin.app.reservations.ts.free.shape;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ZoomedRelativeLayout extends RelativeLayout{

    public ZoomedRelativeLayout(Context context) {
        super(context);
    }

    public ZoomedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomedRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
