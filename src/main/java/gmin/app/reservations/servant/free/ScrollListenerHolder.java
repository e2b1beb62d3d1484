/*
 * Implemented by a type that can be given a ScrollListener.
 */
package gmin.app.reservations.servant.free;

interface ScrollListenerHolder {
    void setScrollListener(ScrollListener scrollListener);
}
