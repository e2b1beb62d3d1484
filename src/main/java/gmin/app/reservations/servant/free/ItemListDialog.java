/*
 * Builds a dialog from the common_list_dialog layout that shows one section of choices, and turns
 * a button click into a Handler message for the caller. showItemListDialog hides the section
 * layouts, reveals the one that matches the section code, and connects each direct Button child of
 * that section to dispatchDialogAction. dispatchDialogAction wraps the caller's Handler.Callback
 * in a new Handler, posts a Message carrying the clicked view's id and text, and dismisses the
 * dialog. The cancel button only dismisses.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class ItemListDialog {
    
    /**
     * Section codes for showItemListDialog; each picks one LinearLayout in common_list_dialog, and
     * SECTION_DURATION and SECTION_DURATION_AUTO share the duration layout.
     */
    public static int SECTION_TIMESLOT=1;
    public static int SECTION_DURATION=2;
    public static int SECTION_DURATION_AUTO=3;
    public static int SECTION_DELETE_AFTER=4;
    public static int SECTION_BUTTON_TEXT=5;
    public static int SECTION_NUM_WEEKS=6;
    public static int SECTION_GROUP_MSG=7;
    
   /**
    * Shows the list dialog with only the requested section visible; a click
    * on one of its buttons is passed to the callback.
    */
   public static void showItemListDialog(final Activity activity, final String title, final int section, final Handler.Callback callback){
       final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
       dialog.setContentView(R.layout.common_list_dialog);
       dialog.setTitle(title);
       UiHelper.applyTitleStyle(dialog);
       // Cancelable, so the back key can close the dialog without any message reaching the
       // callback.
       dialog.setCancelable(true);
       
       //Hide the sections; the requested one is shown below.
       ((LinearLayout)dialog.findViewById(R.id.items_list_calTimeslot)).setVisibility(View.GONE);
       ((LinearLayout)dialog.findViewById(R.id.items_list_rsvDur)).setVisibility(View.GONE);
       ((LinearLayout)dialog.findViewById(R.id.items_list_deleteAfter)).setVisibility(View.GONE);
       ((LinearLayout)dialog.findViewById(R.id.items_list_rsvBtnText)).setVisibility(View.GONE);
       ((LinearLayout)dialog.findViewById(R.id.items_list_numOfWeeks)).setVisibility(View.GONE);
       LinearLayout v;
       
       if(section == SECTION_TIMESLOT){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_calTimeslot));
       }
       else if(section == SECTION_DURATION){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_rsvDur));
       }
       else if(section == SECTION_DURATION_AUTO){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_rsvDur));
           // Uses the same layout as SECTION_DURATION but hides its auto button row, so only fixed
           // durations can be picked.
           dialog.findViewById(R.id.btn_rsvDur_auto_ll).setVisibility(View.GONE);
       }
       else if(section == SECTION_DELETE_AFTER){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_deleteAfter));
       }        
       else if(section == SECTION_BUTTON_TEXT){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_rsvBtnText));
       }
       else if(section == SECTION_NUM_WEEKS){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_numOfWeeks));
       }
       else if(section == SECTION_GROUP_MSG){
           v = (LinearLayout)(dialog.findViewById(R.id.items_list_grpmsg_mode));
       }
       else{
           // An unknown section code returns before show(), so no dialog appears and the callback
           // never fires.
           return;
       }
       // findViewById gives null when the layout lacks the id; the dialog is then dropped without
       // being shown.
       if(v == null){
           return;
       }
       v.setVisibility(View.VISIBLE);
       // Only plain SECTION_DURATION wires the auto row; the loop below reaches only direct Button
       // children of v, so the row gets its own listener here.
       if(section == SECTION_DURATION){
           ((View)dialog.findViewById(R.id.btn_rsvDur_auto_ll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchDialogAction(v, dialog, callback);
            }
        });
       }
       // Buttons nested deeper inside v get no listener and so send nothing.
       for(int index=0; index<v.getChildCount(); index++){
           if(v.getChildAt(index) instanceof Button){
           v.getChildAt(index).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                dispatchDialogAction(v, dialog, callback);
            }
        });
           }
       }
       dialog.findViewById(R.id.dialog_cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { 
                dialog.dismiss();
            }
        });
       
       dialog.show();
    }
   
    /**
     * When a button is clicked in the dialog, the dialog is dismissed
     * and the callback is triggered with the button's id and text.
     * @param v - The view selected
     * @param dialog - the dialog to dismiss 
     * @param callback - the callback to trigger.
     * @return always true.
     */
    public static boolean dispatchDialogAction(View v, Dialog dialog, Handler.Callback callback){
        
        // The Handler binds to the calling thread's looper, so the callback runs on a later loop
        // pass, after dismiss() below has returned.
        Handler trigger = new Handler(callback);
        Message userChosen = new Message();
        // The view id in arg1 lets the callback tell which button was chosen; obj stays empty for
        // views that are not Buttons.
        userChosen.arg1 = v.getId();
        userChosen.obj = "";
        if(v instanceof Button){
            userChosen.obj = ((Button)v).getText().toString().toString(); //Button text
        }
        trigger.sendMessage(userChosen);
        dialog.dismiss();            
        return true;
    }
}
