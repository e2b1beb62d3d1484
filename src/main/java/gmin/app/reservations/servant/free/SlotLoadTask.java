/*
 * Builds calendar UI for one date on a background thread, in one of two modes. Mode 1 builds the
 * hour slots. Mode 3 waits until HourSlotBuilder reports at least one slot, then builds the day
 * bar using that slot count. Exceptions from either builder are logged, not rethrown, and the
 * result is always 1.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

class SlotLoadTask extends AsyncTask<Void, Integer, Integer> {

	  SettingsStore init = null;
	  Activity activity = null;
	  Handler handler;
	  ReservationDb db;
      /**
       * Only 1 and 3 do work; any other value returns at once.
       */
      int mode;
      /**
       * maxRows is stored, but mode 3 reads the current slot count instead.
       */
      int year, month, day, maxRows;
      int dayOffset;
	  
	  public SlotLoadTask(int runMode, Activity activity, 
			               ReservationDb rdb, 
			               SettingsStore idb, 
			               Handler h, 
			               int y, int m, int d, 
			               int offset, int rows){
		  mode = runMode;
		  this.activity = activity;
		  init = idb;
		  db = rdb;
		  handler = h;
		  year = y;
		  month = m;
		  day = d;
		  dayOffset = offset;
		  maxRows = rows; 
	  }
      @Override
      protected Integer doInBackground(Void... arg0) {    
    	  if (mode == 1) {
	          try {
    		  HourSlotBuilder.buildHourSlots(activity, db, init, handler, year, month, day, dayOffset);
	          } catch (Exception ex) {
	        	  Log.e("SlotLoadTask", "Building hour slots failed", ex);
	          }
    	  } else if (mode == 3){
    		  long waitStartTs = System.currentTimeMillis();
    		  // wait up to 2 s for the hour slots to be built
    		  while(HourSlotBuilder.getSlotCount() < 1) {
    			if((System.currentTimeMillis() - waitStartTs) >  2000) return 1;
    			try{
    		      Thread.sleep(20);
    			} catch (Exception ex) {}
    		  }
     		 try {
    		  CalendarDayBuilder.buildDayBar(activity, db, init, handler, year, month, day, HourSlotBuilder.getSlotCount());
     		 } catch (Exception ex) {
     			 Log.e("SlotLoadTask", "Building day bar failed", ex);
     		 }
    	  }
          
          return 1;
      }
            
      @Override
      protected void onPostExecute(Integer noRows) {
      }
	
      @Override
      protected void onPreExecute() {
      }
     
}
