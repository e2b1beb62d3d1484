/*
 * Shows a stopwatch dialog for one appointment, kept in two stored values: a start timestamp that
 * is 0 while paused, and the milliseconds accumulated so far. The running total is the duration
 * plus (now − start) when the start is positive. showDurationDialog wires up a DurationTimerThread
 * whose loop rereads the appointment every second and posts updateTimeDisplay through the handler
 * h. The start/pause button folds elapsed time into the duration and toggles the thread's running
 * flag, reset zeroes both values, and dismissing the dialog sets stopped and notifies the
 * callback. When AdPolicy.isPurchaseRequired returns false, a running total above five minutes
 * hides the clock and disables start/pause.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import gmin.app.lib.modcsappcommon.StyledDialog;

/**
 * Shows the duration clock dialog of an appointment.
 */
public class DurationDialogHelper {

	/**
	 * Created once per showDurationDialog call, before any handler can use it. It is shared by the
	 * tick loop, the click handlers and the dismiss handler.
	 */
	DurationTimerThread timerThread;

/**
 * Shows the elapsed time and, in the free version, blocks the clock after 5 minutes.
 */
private void updateTimeDisplay(final Dialog dlgDur, long startTimestampOrZero, long rtc_duration_ms) {
	// Formats days, hours, minutes and seconds, for example 90061000 ms gives "1 : 1 :  1 : 01".
	// Hours are shown once days are shown or the total reaches one hour; minutes are padded to
	// width 2 and seconds zero-padded.
	String scaleStr = "";
	long totalRtcDurationMs = rtc_duration_ms;
	// A positive start timestamp means the clock is running.
	if (startTimestampOrZero > 0) {
		// when running
		// total duration is previous + current
		totalRtcDurationMs = rtc_duration_ms + (System.currentTimeMillis() - startTimestampOrZero);
	}
	int days = 0;
	if ((int) (totalRtcDurationMs / (86400000)) > 0) {
		days = ((int) (totalRtcDurationMs/(86400000)));
		scaleStr += days + " : ";
	}
	if (!scaleStr.isEmpty() || (int) (totalRtcDurationMs / (60 * 60 * 1000)) > 0){
		scaleStr += String.format("%d",  ((int)(totalRtcDurationMs/(3600 * 1000))) % 24) + " : ";
	}
	scaleStr += String.format("%2d", 
			((int)(totalRtcDurationMs/(60 * 1000)))  %60) 				                                              
			+ " : " + String.format("%02d", (((int)(totalRtcDurationMs/1000))  %60));

	((TextView) dlgDur.findViewById(R.id.time_tv))
	.setText(scaleStr);
	
	boolean is_run = true;
	if (startTimestampOrZero <= 0) {
		is_run = false;
	}
	// The blinking animation runs only while the clock runs.
	if (!is_run) {
		((TextView) dlgDur.findViewById(R.id.time_tv)).clearAnimation();
	}
	else {
		Animation anim = AnimationUtils.loadAnimation(dlgDur.getContext(), R.anim.rtc_timer_anim_fo);
		((TextView) dlgDur.findViewById(R.id.time_tv)).startAnimation(anim);
	}

	// free version monetization check
	boolean ret = AdPolicy.isPurchaseRequired(dlgDur.getContext());
	// The five-minute limit applies only while running (5 * 60 * 1000 = 300000 ms); a paused
	// display always shows the clock.
	if (!ret && is_run == true && totalRtcDurationMs > 5 * 60 * 1000) {

		dlgDur.findViewById(R.id.time_tv).clearAnimation();
		dlgDur.findViewById(R.id.time_tv).setVisibility(View.GONE);
		dlgDur.findViewById(R.id.purchase_msg_tv).setVisibility(View.VISIBLE);
		
		dlgDur.findViewById(R.id.startpause_btn).setAlpha(0.7f);
		dlgDur.findViewById(R.id.startpause_btn).setEnabled(false);
	}
	else {
		dlgDur.findViewById(R.id.time_tv).setVisibility(View.VISIBLE);
		dlgDur.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);

		dlgDur.findViewById(R.id.startpause_btn).setAlpha(1.0f);
		dlgDur.findViewById(R.id.startpause_btn).setEnabled(true);
	}

}

private void updateStartPauseButton(Dialog dlgDur, boolean is_run)  {
	int id = R.drawable.ic_play_g;
	if (is_run) {
		id = R.drawable.ic_pause_y;
	}
	((ImageView) dlgDur.findViewById(R.id.startpause_btn)).setImageResource(id);
}

/**
 * Stops the timer thread and notifies the callback.
 */
private void onDialogDismiss(final Handler.Callback cbk, DialogInterface dlg) {
	// Setting stopped ends the tick loop at its next check.
	try {
		if (this.timerThread != null) {
			this.timerThread.stopped = true;
		}
	}
	catch(Exception e){

	}

	// calback to update the app-state
	Handler handler = new Handler(cbk);
	// An empty message: the callback only learns that the dialog closed.
	Message rspMsg = new Message();
	handler.sendMessage(rspMsg);
}

/**
 * Shows the duration clock of an appointment, if the appointment has values.
 */
public void showDurationDialog(final Activity activity, final ReservationDb mDb, final Handler h, final Handler.Callback cbk, long rayId) {
    final long appointmentId = rayId;
	ContentValues cv = AppointmentDao.getAppointmentValues(appointmentId, activity, mDb);
	// Without stored values for the appointment, no dialog is shown.
	if (cv == null || cv.size() == 0) {
		return;
	}	

    final Dialog dlgDur = new StyledDialog(activity, R.style.custom_dialog_style);
    dlgDur.setContentView(R.layout.rtc_duration_dlg);
    dlgDur.setTitle(activity.getString(R.string.text_DurationClock));
    UiHelper.applyTitleStyle(dlgDur);
    dlgDur.setCancelable(true);

    // Important to set gravity attrib
	Window window = dlgDur.getWindow();
	WindowManager.LayoutParams wlp = window.getAttributes();
	wlp.gravity = Gravity.CENTER;
	// Clears the blur-behind flag on the dialog window.
	wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
	window.setAttributes(wlp);

	dlgDur.findViewById(R.id.purchase_msg_tv).setVisibility(View.GONE);
    
	// The loop ends when stopped is set or the dialog is no longer showing. While paused it only
	// sleeps in one-second steps without reading the database.
	Runnable runnableCode = new Runnable() {
		   @Override
		   public void run( ) {

			   // refresh the display once a second while running
			   while (timerThread !=null && timerThread.stopped != true
				   && dlgDur != null && dlgDur.isShowing())
			  {
				  if (timerThread.isRunning())
				  {     
					  // Rereads the stored values each tick so the display follows what was
					  // persisted.
					  final ContentValues cv = AppointmentDao.getAppointmentValues(appointmentId, activity, mDb);
					  if (cv == null || cv.size() == 0) {
						  continue;
					  }

					  // View updates are posted to h rather than made directly from this
					  // background thread.
					  h.post(new Runnable() {
						  public void run( ) {
							  updateTimeDisplay(dlgDur, cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
						  }}); 
				  }
				  try {
					  Thread.sleep(1000);
				  } catch(Exception e)
				  {}
			  }
		   }
		 };

	timerThread = new DurationTimerThread(runnableCode);
	
	dlgDur.findViewById(R.id.startpause_btn).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// toggle
			ContentValues cv = new ContentValues();

			// init
			long startTimestampOrZero = 0;
			long rtc_duration_ms = 0;
			
			cv = AppointmentDao.getAppointmentValues(appointmentId, activity, mDb);
			if (cv != null) {
				startTimestampOrZero = cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts));
				rtc_duration_ms = cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms));
			}

			// Same total as updateTimeDisplay: the stored duration plus the time since start when
			// running.
			long totalRtcDurationMs = rtc_duration_ms;
			if (startTimestampOrZero > 0) {
				totalRtcDurationMs = rtc_duration_ms + (System.currentTimeMillis() - startTimestampOrZero);
			}
				// free version monetization check
				boolean ret = AdPolicy.isPurchaseRequired(dlgDur.getContext());
				// Over the limit while running, the click is ignored and nothing is stored.
				if (!ret && startTimestampOrZero > 0 && totalRtcDurationMs > 5 * 60 * 1000) {
					return;
				}

				if (timerThread.isRunning()) {						
					  try {
						  timerThread.setRunning(false);
					  }
					  catch(Exception e) { }
					  // Cleared so that only the two timer fields are written back. Pausing adds
					  // the elapsed time, e.g. a stored 60000 ms started 30000 ms ago becomes
					  // 90000 with start 0.
					  cv.clear();
					  // reset the start-time
					  cv.put(activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
				  
					  // add the elapsed time to the duration
					  cv.put(activity.getString(R.string.tc_rsv_rtc_duration_ms), rtc_duration_ms + (System.currentTimeMillis() - startTimestampOrZero));
				}
				else {
					  // Resuming writes only a new start time; the accumulated duration stays in
					  // the row.
					  long ref_start_ms = System.currentTimeMillis();
					  cv.put(activity.getString(R.string.tc_rsv_rtc_start_ts), ref_start_ms);
					  
					  try {
						  timerThread.setRunning(true);
					  }
					  catch(Exception e) { }
					  
						// A Thread can be started only once, so start is called only when the
						// thread is not already alive.
						try {
							if (!timerThread.isAlive())
								timerThread.start();
						}
						catch(Exception e) { }
				}
				  
				// The values are persisted before the UI refresh so the next tick reads the same
				// state.
				AppointmentDao.updateAppointment(appointmentId, cv, activity, mDb);

				// update UI parts
				   updateStartPauseButton(dlgDur, timerThread.isRunning());
				   
  			       // In the resume branch cv still holds the row read above with the new start, so
  			       // both keys are present.
  			       updateTimeDisplay(dlgDur, cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
		}
	});
	
	dlgDur.findViewById(R.id.reset_btn).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// ask for confirmation before resetting
		    ConfirmDeleteDialog.showConfirmDialog(dlgDur.findViewById(R.id.reset_btn), "?", 
		    	    new Handler.Callback() {
		    	        @Override
		    	        public boolean handleMessage(Message item) {
		    	        	  int rspcode = item.arg1;
		    	              // Only the dialog's OK button resets the clock.
		    	              if (rspcode == R.id.ok_btn) {
		    	              		try {
		    	              			timerThread.setRunning(false);
		    	              		}
		    	              		catch(Exception e) { }
		    	              		
		    	              		ContentValues	cv_ret = new ContentValues();							
		    	              		// reset the start-time
		    	              		cv_ret.put(activity.getString(R.string.tc_rsv_rtc_start_ts), 0);
		    	              		// reset the duration
		    	              		cv_ret.put(activity.getString(R.string.tc_rsv_rtc_duration_ms), 0);
		    	              		
		    	              		// Writes 0 to both fields, leaving the clock paused at zero.
		    	              		AppointmentDao.updateAppointment(appointmentId, cv_ret, activity, mDb);

		    	              		updateStartPauseButton(dlgDur, timerThread.isRunning());
				       
		    	              		updateTimeDisplay(dlgDur, cv_ret.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), cv_ret.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
		    	              }
		    	            
		    	            return false;
		    	        }}, false);  
		}
	});

    dlgDur.setOnDismissListener(
	new DialogInterface.OnDismissListener() {
		    public void onDismiss(DialogInterface dlg) {
		        onDialogDismiss(cbk, dlg);
		    }
		});

	dlgDur.show();
	
	   // based on the params in cv, update ui
	   if (cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0) {
	       // A positive stored start means the clock was left running, so ticking resumes as the
	       // dialog opens.
	       try {
				  timerThread.setRunning(true);
			}
			catch(Exception e) { }
			try {
			  if (!timerThread.isAlive())
				timerThread.start();
			}
			catch(Exception e) { }
	   }
	   updateStartPauseButton(dlgDur, timerThread.isRunning());
	   
	   updateTimeDisplay(dlgDur, cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), cv.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
	}

/*
* open thread in paused mode, toggle by starting/stopping the ticks by
* controlling 'run' switch
*/
class DurationTimerThread extends Thread {

	/**
	 * The loop reads and redraws only while this is true. It is volatile because it is set on the
	 * UI thread and read by the timer thread.
	 */
	private volatile boolean running = false;

	/**
	 * Set only on dismiss and never cleared, so each new dialog needs a new thread.
	 */
	private volatile boolean stopped = false;
         
     DurationTimerThread(Runnable r){
         super(r);
         running = false;}

     public void setRunning(boolean run) {
         running = run;
     }
     public boolean isRunning() {
         return running;
     }
}
}
