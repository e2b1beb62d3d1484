/*
 * Shows the tracked run time of one reservation in a TextView and, while that reservation's timer
 * runs, refreshes it once per second. The stored values supply a start timestamp and an
 * accumulated duration. startTimer renders them at once and starts a background TimerThread when
 * the start timestamp is positive. That thread reloads the values every second and posts
 * updateTimerText to the handler; stopTimer ends it with a stop flag and an interrupt. The
 * constructor and startTimer both return early when the reservation has no stored values.
 */
package gmin.app.reservations.servant.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class ReservationTimer {

    /**
     * stopTimer sets this to null. A stopped thread cannot be restarted, so startTimer builds a
     * new one whenever it finds null.
     */
    TimerThread timer;
    long reservationId = -1;
    /**
     * When false, a reservation with no recorded time hides its timer text instead of showing the
     * placeholder.
     */
    boolean showPlaceholder = true;

    public ReservationTimer(final Activity activity, 
	                         final ReservationDb db, 
	                         final Handler handler, 
	                         final ImageView rtc_btn, 
	                         final TextView rtc_tv, final long id, 
	                         boolean showPlaceholder){
        reservationId = id;
        this.showPlaceholder = showPlaceholder;
        ContentValues values = AppointmentDao.getAppointmentValues(id, (Context) activity, db);
        // Without stored values, no thread is created and nothing is shown.
        if((values == null) || (values.size() == 0)){
            return;
        }
        // The thread is created first, so startTimer finds it and does not build a second one.
        createTimerThread(activity, db, handler, rtc_btn, rtc_tv);

        startTimer(activity, db, handler, rtc_btn, rtc_tv, reservationId, this.showPlaceholder);
    }
    
    private void updatePlayIcon(final Activity activity, ImageView rtc_btn, TextView rtc_tv, boolean running){
        // A null button means there is no icon to update, and the text colour is left unchanged as
        // well.
        if(rtc_btn == null){
            return;
        }
        if(!running){
        	rtc_tv.setTextColor(UiHelper.getColorFromAttr(activity,R.attr.textGrayColor));
            rtc_btn.setImageResource(R.drawable.ic_play_g);
        }else{
        	rtc_tv.setTextColor(UiHelper.getColorFromAttr(activity,R.attr.textWhiteColor));
            rtc_btn.setImageResource(R.drawable.ic_pause_y);
        }
    }
    
    @SuppressLint("DefaultLocale")
    private void updateTimerText(final Activity activity, TextView timerText, long rsvTaskTs, long rsvTotalMs){
        long rsvLastRunTs = 0;
        if(rsvTaskTs > 0){
        	// A positive start timestamp means the timer is running now, so the time since that
        	// moment is added to the stored total.
        	rsvLastRunTs = System.currentTimeMillis() - rsvTaskTs;
        	rsvTotalMs = rsvTotalMs + rsvLastRunTs;
       }
        String hm = "";
        // For 3,725,000 ms the day part is 0 and the hour part is 1, giving "1 :  2 : 05". Days
        // appear only after a full day, hours appear once days or hours are nonzero, and minutes
        // are space-padded.
        int foDays = (int) (rsvTotalMs / (1000*60*60*24));
        if(foDays > 0){
        	hm = "" + foDays + " : ";
        }
        int foHours = (int) (rsvTotalMs / (1000*60*60));
        if(!hm.isEmpty() || foHours > 0){
            hm = hm + String.format("%d", foHours % 24) + " : ";
        }
        int foMins = (int) (rsvTotalMs / (1000*60));
        hm = hm + String.format("%2d", foMins % 60);
        int foSecs = (int) (rsvTotalMs / 1000);
        hm = hm + " : " + String.format("%02d", foSecs % 60);
        // With nothing ever recorded, the text is either hidden or shows the placeholder,
        // depending on showPlaceholder.
        if((rsvTaskTs == 0) && (rsvTotalMs == 0)){
            if(!this.showPlaceholder){
                timerText.setVisibility(View.GONE);
                
            }else{
                hm = "- : -";
                timerText.setText(hm);
                timerText.setVisibility(View.VISIBLE);
            }
        }else{
            timerText.setText(hm);
            timerText.setVisibility(View.VISIBLE);
        }
        // The animation plays only while the timer is running.
        if(rsvTaskTs > 0){
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.rtc_timer_anim_fo);
            timerText.startAnimation(anim);
        }else{
            timerText.clearAnimation();
        }

        // When AdPolicy.isPurchaseRequired returns false and a running total exceeds five minutes
        // (300,000 ms), the time is replaced by a text resource.
        if(!AdPolicy.isPurchaseRequired(activity) && (rsvTaskTs > 0) && (rsvTotalMs > (1000*60*5))){
        	timerText.clearAnimation();
        	timerText.setText(activity.getString(R.string.text_PurchaseRenewalRquiredEx));
        }
    }

    private void createTimerThread(final Activity activity, 
                                   final ReservationDb db, 
                                   final Handler handler, 
                                   final ImageView rtc_btn, 
                                   final TextView rtc_tv){
        timer = new TimerThread(new Runnable() {
            @Override
            public void run() {
            	Calendar cal = Calendar.getInstance();
            	// The runnable executes on the TimerThread itself, so this cast reaches that
            	// thread's flags.
            	final TimerThread self = (TimerThread) Thread.currentThread();

            	// The loop ends once stopTimer sets this thread's stop flag, which is
            	// checked on every pass.
            	while (!self.stopRequested) 
               	{
            		// Values are reloaded on this background thread on each pass, and only the
            		// view update is posted to the handler.
            		if(self.isRunning())
            		{
            			final ContentValues values = AppointmentDao.getAppointmentValues(reservationId, (Context) activity, db);
            			
            			if((values != null) && (values.size() != 0)){
                    		handler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	updateTimerText(activity, 
	                        			                rtc_tv, 
	                        			                values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), 
	                        			                values.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
		                        }
		                    });
            			}else{
                    		// If the values are gone while the timer runs, the text is hidden.
                    		handler.post(new Runnable() {
		                        @Override
		                        public void run() {
		                        	rtc_tv.setVisibility(View.GONE);
		                        }
		                    });
            			}
            		}else{
                    	// While paused, the loop keeps running and posts the gray play icon every
                    	// second.
                    	handler.post(new Runnable() {
	                        @Override
	                        public void run() {
	                        	updatePlayIcon(activity, rtc_btn, rtc_tv, false);
	                        }
	                    });
            		}
                    try {
                        // Each pass takes about a second. The interrupt from stopTimer ends this
                        // sleep early, so the stop flag is checked at once.
                        Thread.sleep(1000);
                    }catch(Exception ex){}
            	}
            }
        });
    }
    
    public void stopTimer(){
        // Only a thread that is alive is stopped and dropped; a thread that was created but never
        // started is kept for reuse.
        if(timer !=null && timer.isAlive()){
            timer.requestStop(true);
            timer.interrupt();
            timer = null;
        }
    }
    
    public void setReservationId(long rid){
    	// The running thread uses the new id on its next reload; the text is not refreshed before
    	// then.
    	reservationId = rid;
    }
    
    public void startTimer(final Activity activity, 
            final ReservationDb db, 
            final Handler handler, 
            final ImageView rtc_btn, 
            final TextView rtc_tv, final long id, 
            boolean showPlaceholder){
        reservationId = id;
        this.showPlaceholder = showPlaceholder;

        ContentValues values = AppointmentDao.getAppointmentValues(id, (Context) activity, db);
        if((values == null) || (values.size() == 0)){
            return;
        }
        updateTimerText(activity, 
	                rtc_tv, 
	                values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)), 
	                values.getAsLong(activity.getString(R.string.tc_rsv_rtc_duration_ms)));
        // After stopTimer the reference is null, so a fresh thread is built here.
        if(timer == null){
            createTimerThread(activity, db, handler, rtc_btn, rtc_tv);
        }
        if(values.getAsLong(activity.getString(R.string.tc_rsv_rtc_start_ts)) > 0){
            timer.setRunning(true);
            // Calling start on a thread that has already started throws, and that exception is
            // swallowed here. A repeat call therefore only updates the running flag.
            try{
                timer.start();
            }catch(Exception ex){
                
            }
        }else{
            // A thread that is already alive keeps looping in its paused branch.
            timer.setRunning(false);
        }
        updatePlayIcon(activity, rtc_btn, rtc_tv, timer.isRunning());
    }
    
    /**
     * Holds the running and stop flags that the loop reads; the loop itself is the Runnable passed
     * in.
     */
    class TimerThread extends Thread{

        private boolean running = false;
        private boolean stopRequested = false;

        TimerThread(Runnable runnable){
            super(runnable);
            running = false;
        }

        public void setRunning(boolean run){
            running = run;
        }

        public boolean isRunning(){
            return running;
        }

        public void requestStop(boolean val){
            stopRequested = val;
        }
    }    
}
