/*
 * Adds one optional scroll listener to ScrollView, called after each scroll change with this view
 * and its new and old offsets.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Scroll View with listener.
 */
public class SyncedScrollView extends ScrollView implements ScrollListenerHolder {
    /**
     * Null until setScrollListener is called; passing null again stops the callbacks.
     */
    private ScrollListener scrollListener = null;

    public SyncedScrollView(Context context) {
        super(context);
    }
    public SyncedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SyncedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ScrollListener getScrollListener() {
        return scrollListener;
    }

    /**
     * The base handling runs first, then the listener is told, with this view passed as the
     * source.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
    @Override
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }
}
