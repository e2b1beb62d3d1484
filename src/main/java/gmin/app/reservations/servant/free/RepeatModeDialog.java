/*
 * Shows a dialog for choosing how an event repeats and reports the choice to a Handler.Callback.
 * showRepeatDialog fills the two month-based button labels from the given week number, weekday and
 * month day. It then wires every Button in the repeat row to onRepeatSelected. That method maps
 * the pressed button to an integer constant, sends it together with the button's label, and closes
 * the dialog.
 */
package gmin.app.reservations.servant.free;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class RepeatModeDialog {

    public static void showRepeatDialog(View view, String tag, int weekCount, String wDay, int monthDay, final Handler.Callback handler){
        final StyledDialog dialog = new StyledDialog(view.getContext(), R.style.custom_dialog_style);
        dialog.setContentView(R.layout.repeat_mode_dialog);
        dialog.setTitle(view.getContext().getResources().getText(R.string.text_event_repeat));
        DateTimeFormats.applyTitleStyle(dialog);
        // In the two labels set below, P_WEEK_NO is replaced by weekCount, P_WEEK_DAY by wDay and
        // P_MONTH_DAY by monthDay.
        dialog.setCancelable(true);
        ((Button)dialog.findViewById(R.id.btn_repeat_month_weekday)).setText(
                dialog.getContext().getResources().getString(R.string.repeat_month_weekday)
                 .replace("P_WEEK_NO", "" + weekCount)
                 .replace("P_WEEK_DAY", "" + wDay));
        ((Button)dialog.findViewById(R.id.btn_repeat_month_day)).setText(
                dialog.getContext().getResources().getString(R.string.repeat_month_day)
                .replace("P_MONTH_DAY", "" + monthDay));
        dialog.show();
        LinearLayout lLayout = (LinearLayout)dialog.findViewById(R.id.repeat_btns_ll);
        // Only Button children of the row get a listener; other views in it are skipped. The
        // clicked button is passed on so that its id selects the mode.
        for(int i = 0; i < lLayout.getChildCount(); i++){
        	if(lLayout.getChildAt(i) instanceof Button){
                ((Button)lLayout.getChildAt(i)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view){
                        onRepeatSelected(view, dialog, handler);
                    }
                });        		
        	}
        }
        // Cancel closes the dialog without sending any message.
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                dialog.dismiss();
            }
        });
    }
    
    public static boolean onRepeatSelected(View button, Dialog dialog, Handler.Callback handler){
    	// A button whose id matches none of the cases keeps -1, and that value is still sent.
    	int vId = -1;
    	switch(button.getId()){
    		case R.id.btn_dont_repeat:
    		  vId = dialog.getContext().getResources().getInteger(R.integer.DONT_REPEAT_CONST_ID);
    		  break;	
    		case R.id.btn_repeat_evry_day:
    			vId = dialog.getContext().getResources().getInteger(R.integer.REPEAT_EVERY_IN_SERV_DAY_CONST_ID);
    			break;
    		case R.id.btn_repeat_evry_week:
    			vId = dialog.getContext().getResources().getInteger(R.integer.REPEAT_BY_WEEK_CONST_ID);
    			break;
    		case R.id.btn_repeat_bytwo_weeks:
    			vId = dialog.getContext().getResources().getInteger(R.integer.REPEAT_BY_TWO_WEEKS_CONST_ID);
    			break;
    		case R.id.btn_repeat_month_day:	
    			vId = dialog.getContext().getResources().getInteger(R.integer.REPEAT_MONTH_DAY_CONST_ID);
    			break;
    		case R.id.btn_repeat_month_weekday:
    			vId = dialog.getContext().getResources().getInteger(R.integer.REPEAT_MONTH_WEEK_DAY_CONST_ID);
    			break;
    		case R.id.btn_repeat_yearly:
    			vId = dialog.getContext().getResources().getInteger(R.integer.REPEAT_BY_YEAR_CONST_ID);
    			break;
    	}
        // A Handler created here binds the callback to the current thread's Looper, so
        // handleMessage runs later on that thread rather than inside this click.
        Handler h = new Handler(handler);
        Message m = new Message();
        m.arg1 = vId;
        // obj carries the pressed button's visible label, including any filled-in placeholders.
        m.obj = ((Button)button).getText().toString();
        h.sendMessage(m);
        dialog.dismiss();
        return true;
    }
}
