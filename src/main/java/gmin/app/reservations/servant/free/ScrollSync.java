package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * Keeps registered views scrolled together: a horizontal scroll moves the
 * other HorizontalScrollViews, a vertical scroll moves the other ScrollViews
 * and ListViews.
 */
public class ScrollSync implements ScrollListener {	
	
	private ArrayList<ScrollListenerHolder> scrollListeners = new ArrayList<ScrollListenerHolder>(4);		
	/**
	 * scrollTo on another view calls back into this method; the flag drops those nested calls so
	 * that views do not keep scrolling each other.
	 */
	private volatile boolean syncing = false;
	private int scrollState = 1; //1 X-direction, 2 Y-direction
	
	/**
	 * Create and initialize a ScrollSync object for the activity given.
	 * @param activity
	 */
	public static void syncScrollViews(Activity activity){	    
	    // Nothing keeps this object except the listeners set on the two views.
	    ScrollSync ss = new ScrollSync();
	    ss.addScrollable((SyncedScrollView)activity.findViewById(R.id.hour_btns_scroll));
	    ss.addScrollable((SyncedScrollView)activity.findViewById(R.id.center_appointments_vvs));
	}
	
	@Override
	public void onScrollChanged(View scrollingSv,
                                int scrollX, int scrollY, 
                                int oldScrollX, int oldScrollY) {
	    if(syncing)
	        return;           
        syncing = true;         
        
        //oldScrollX is the previous X value
        //oldScrollY is the previous Y value
        
        if(scrollX != oldScrollX){
            // When both axes change in one event, the horizontal direction wins.
            scrollState = 1;
        }
        else if(scrollY != oldScrollY){
            scrollState = 2;
        }
        else{
            syncing = false;
            return;                    
        }
        
	    for(ScrollListenerHolder holder : scrollListeners){
	        View current = (View)holder;
	        if(current == scrollingSv){
	            continue;
	        }
	        // Only views of the matching kind follow, and each is given both coordinates of the
	        // view that scrolled.
	        if((scrollState == 1 && current instanceof HorizontalScrollView) ||
               (scrollState == 2 && current instanceof ScrollView) ||
               (scrollState == 2 && current instanceof ListView)){  	            
	            current.scrollTo(scrollX, scrollY);
	        }
	    }
	    syncing = false;
	}
	
	/**
	 * Add a new scrollListener to the list of objects to sync.
	 * @param holder
	 */
	public void addScrollable(ScrollListenerHolder holder){
	    scrollListeners.add(holder);
	    holder.setScrollListener(this);
	}
	
}
