/*
 * Callback receiving a view's new and previous left and top scroll offsets.
 */
package gmin.app.reservations.servant.free;

import android.view.View;

interface ScrollListener {
    void onScrollChanged(View source, int l, int t, int oldl, int oldt);
}
