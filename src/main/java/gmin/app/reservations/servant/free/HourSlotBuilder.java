/*
 * Builds the column of selectable time-slot buttons for a chosen date, then starts a background
 * task that builds the day bar sized by the number of slots. buildSlots runs buildHourSlots on the
 * calling thread first and then hands its count to startSlotTask. buildHourSlots works out the
 * hour range from configuration widened by working hours, and creates one button per slot. It
 * posts every view change to the given Handler, so the clear, each addView and the final
 * invalidate run in that order. The shared static slot count and start hour are read and written
 * only through synchronized accessors, and SlotLoadTask polls the slot count.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

import gmin.app.reservations.ts.free.shape.SelectableCompatView;

public class HourSlotBuilder {

	/**
	 * At most one task is tracked; starting a new one replaces the reference and cancels the old
	 * task if it is still running.
	 */
	private static SlotLoadTask slotTask = null;
	/**
	 * slotCount is set at the end of buildHourSlots and polled by SlotLoadTask. startHour is the
	 * hour of the first slot row, which can be earlier than the configured start.
	 */
	static int slotCount = 0, startHour = 0;
	
    static synchronized void setSlotCount(int rows) {
    	slotCount = rows;
    }
    
    static synchronized int getSlotCount() {
    	return slotCount;
    }
	
    public static void buildSlots(final Activity activity, 
			      ReservationDb db,
			      SettingsStore init, 
			      final Handler handler,
			      int year, int month, int day, int offset) {
    	
    	// The hour range covers every shown day (offset is the view length).
    	final int dayOffset = offset;
  		// Because the slots are built synchronously before the task starts, slotCount is already
  		// set when the task begins waiting. The returned count is passed on as maxRows.
  		startSlotTask(activity, 
			      db,
			      init, 
			      handler,
			      year, month, day, dayOffset,
			      buildHourSlots(activity, db, init, handler, 
			                year, 
			                month, 
			                day, 
			                dayOffset));
    	
    }


    public static void startSlotTask(final Activity activity, 
		      ReservationDb db,
		      SettingsStore init, 
		      final Handler handler,
		      int year, int month, int day, int dayOffset, int maxRows) {

		   // cancel(true) may interrupt the old task's thread and cut short its 20 ms polling
		   // sleep. A task that has finished or not yet started is simply replaced.
		   if(slotTask != null && slotTask.getStatus() == AsyncTask.Status.RUNNING){
			   slotTask.cancel(true);
			   
    	   }
		   
		   // Mode 3 makes the task wait for the hour slots and then build the day bar.
		   slotTask = new SlotLoadTask(3, activity, 
				   		               db,
				   		               init, 
				   		               handler,
				   		               year, 
                                       month, 
                                       day, 
                                       dayOffset, 
                                       maxRows);
                
		   slotTask.execute();

     }

    static synchronized int getStartHour() {
		return startHour;
	}

    
	//Hour slot to select a work hour of a day
	public static int buildHourSlots(final Activity activity, 
                                     ReservationDb db,
                                     SettingsStore init, 
                                     final Handler handler,
                                     int year, 
                                     int month, 
                                     final int day,
                                     int dayOffset){

		// The divider comes from shared preferences, defaulting to 1.0, and scales down the
		// heights, padding and text size below; a divider of 2 halves them.
		float scaleDiv = (float) activity.getSharedPreferences(
				            activity.getPackageName(),
                            Context.MODE_PRIVATE).getFloat(
                				activity.getString(R.string.shPref_scaleDivider), 
                				1.0f);

	    Calendar cal = Calendar.getInstance(); 
	    cal.set(Calendar.YEAR, year);
	    cal.set(Calendar.MONTH, month);
	    cal.set(Calendar.DAY_OF_MONTH, day);
	    cal.set(Calendar.HOUR_OF_DAY, 1);

 	    final String dateStr = DateTimeFormats.formatDayOfWeek(activity, cal) + " - " + 
    			DateTimeFormats.formatFullDate(activity, cal);

 	    final LinearLayout hoursLayout = (LinearLayout) activity.findViewById(R.id.hours);  

 	    // The clear is queued before any slot is added, and the handler runs posts in order, so
 	    // the new rows land in an emptied layout even when this method runs off the UI thread.
 	    handler.post(new Runnable() {
      	 @Override
      	 public void run() {
      		 ((Button) activity.findViewById(R.id.date_buttonH)).setText(dateStr);
      		 hoursLayout.removeAllViews();
      		 hoursLayout.invalidate();
      		 LinearLayout daysContainer = (LinearLayout) activity.findViewById(R.id.days_container);
      		 daysContainer.removeAllViews();
      	 	}
     	});
    	
     	// This is the slot length in minutes and the step of the inner loop: 60 gives one slot per
     	// hour, and 15 gives four.
     	int dayDurationMin = Integer.parseInt(
                             SettingsStore.getConfigValue(
                                    activity,
                                    activity.getString(R.string.app_cfg_param_time_slot_size)));

 	    // Only the part before ':' is parsed, so a value like "08:30" yields hour 8.
 	    int startConfig = Integer.parseInt(SettingsStore.getConfigValue(activity, 
	                                                            activity.getString(
	               			                                            R.string.app_cfg_param_show_from_hour)).split(":")[0].trim());
 	    int endConfig = Integer.parseInt(SettingsStore.getConfigValue(activity, 
									                        activity.getString(
									                                R.string.app_cfg_param_show_to_hour)).split(":")[0].trim());
  	    
 	    int[] fromTo = WorkingHours.getTimeRange(activity, db, year, month, day, dayOffset);
 	    int start =  startConfig;
	    int end = endConfig;

	    // -1 marks a missing working-hours bound
	    if(fromTo[0] != -1 && fromTo[0] < start) {   
	    	start =  fromTo[0];
	    }

	    if(fromTo[1] != -1 && fromTo[1] > end) {   
	    	end = fromTo[1];
	    }
	    
	    // getStartHour returns this value, the hour of the first slot row.
	    setStartHour(start);
 	  
 	    final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
  	    		LinearLayout.LayoutParams.MATCH_PARENT,
  	    		LinearLayout.LayoutParams.WRAP_CONTENT);
 	    
 	    // The height is the dimension in pixels divided by the scale divider; 60 px with a divider
 	    // of 1.5 gives 40 px.
 	    lParams.height = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
 	    lParams.height = (int)(lParams.height / scaleDiv);
 	    
     	lParams.setMargins(0, 0, 0, 0);
 	    lParams.gravity = Gravity.CENTER;

 		int count = 0;
 	    Calendar timeCal = Calendar.getInstance(); 

 	   // The do-while always emits at least one hour. With 30-minute slots from 8 to 10, it yields
 	   // 8:00, 8:30, 9:00, 9:30 and 10:00, so count ends at 5.
 	   do {
      	  for (int minute = 0; minute < 60; minute = (minute + dayDurationMin)){

      		timeCal.set(Calendar.HOUR_OF_DAY, start);
      		timeCal.set(Calendar.MINUTE, minute);

       	    final SelectableCompatView tableRow = new SelectableCompatView(
	                                                    activity,
	                                                    start,
	                                                    minute);
              	    
            tableRow.highlighted = false;
       	    tableRow.setTextAppearance(activity, R.style.appointment_item_ok_style);
       	    tableRow.setPadding(
       	    		(int)(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight) * 0.5f / scaleDiv), 
       	    	    1, 
       	    	    (int)(activity.getResources().getDimensionPixelSize(R.dimen.calView_hour_btn_paddingRight) / scaleDiv), 
       	    	    1);
       	    tableRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(tableRow.getTextSize() / scaleDiv));

       	    tableRow.setBackgroundResource(R.drawable.day_hour_selector);
       	    tableRow.setTextColor(UiHelper.getColorFromAttr(activity, R.attr.textWhiteColor));
       		// The running index tells the slot buttons apart: hourBtn0 for the first, hourBtn1 for
       		// the next.
       		tableRow.setContentDescription("hourBtn" + count);

			tableRow.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(final View tableRow) {
		        	((CsAppMl23Activity)activity).selectHour(tableRow);
		        }
		    });
			 
			tableRow.setOnLongClickListener(new View.OnLongClickListener() {
	
				@Override
				public boolean onLongClick(View tableRow) {
 					((CsAppMl23Activity)activity).selectHour(tableRow);
					((CsAppMl23Activity)activity).showHourPopup(tableRow); 
					// Returning false leaves the long press unconsumed, so the ordinary click may
					// also fire when the finger lifts.
					return false;
				}
				
			});

			String timeStr = null;

			// Hours of 24 or more are shown modulo 24, so 25 reads as 1, and their row is flagged
			// checked.
			if(start < 24) {
				timeStr = DateTimeFormats.formatTimeOfDay(activity, start, minute);
			} else {
				timeStr = DateTimeFormats.formatTimeOfDay(activity, start % 24, minute);
 				tableRow.checked = true;
    		}
		
			tableRow.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
       	    // Any dots in the formatted time are removed before display.
       	    tableRow.setText(timeStr.replace(".", ""));
			tableRow.setSingleLine();
	    
			handler.post(new Runnable() {
	        @Override
	         	 public void run() {
		    	// Every row is added with the same shared lParams object.
		    	hoursLayout.addView(tableRow, lParams);
		    	hoursLayout.recomputeViewAttributes(tableRow);
 		    	}
			});	    
	
 	        count++;
 	        
	        // the last hour gets a single slot
	        if(start == end){
	        	break;
	        }
	    }
       } while (++start <= end);  

      	// This is queued after every addView, so invalidate and hideFooter run once all rows are
      	// in place.
      	handler.post(new Runnable() {
      		@Override
			 public void run() {
      		hoursLayout.invalidate();
      		((CsAppMl23Activity)activity).hideFooter();
      	 	}
     	});

       	// SlotLoadTask stops waiting once this count is at least 1.
       	setSlotCount(count);
       	return count;
 	}


	static synchronized void setStartHour(int value) {
		startHour = value;
	}

}
