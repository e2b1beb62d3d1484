/*
 * Shows a positioned option dialog whose buttons report their ids to a callback and then close it.
 * showOptionsDialog wires each listed button to sendResultAndDismiss. That method posts a Message
 * carrying the clicked view's id in arg1 to a Handler built around the caller's callback. An
 * optional cancel button closes the dialog without posting anything.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class DialogUtils {
    public static boolean sendResultAndDismiss ( View v, Dialog dialog, Handler.Callback messageHandler ) {
        boolean         retVal = true;
        Handler         msgHandler;
        Message         msg;

        // The Handler binds to the looper of the calling thread, the UI thread in the click
        // listener, so the callback runs on a later pass of that looper, not inside this call.
        msgHandler = new Handler( messageHandler );
        msg = new Message( );
        msg.arg1 = v.getId( );
        msgHandler.sendMessage( msg );
        dialog.dismiss( );
        return retVal;
    }

    /**
     * Each id in buttonRes must exist in layoutRes, otherwise findViewById returns null and wiring
     * its listener throws. gravity goes into the window attributes to place the dialog on screen.
     */
    public static void showOptionsDialog ( Activity context, final Handler.Callback messageHandler,
                                           int layoutRes, int buttonRes[], String dlgTitle, final int gravity ) {
        final StyledDialog dialog;
        Window             window;
        WindowManager.LayoutParams wlp;

        dialog = new StyledDialog( context, R.style.custom_dialog_style );
        dialog.setContentView( layoutRes );
        dialog.setTitle( dlgTitle );
        UiHelper.applyTitleStyle( dialog );
        dialog.setCancelable( true );

        window = dialog.getWindow( );
        wlp = window.getAttributes( );
        wlp.gravity = gravity;
        window.setAttributes( wlp );

        for ( int res : buttonRes ) {
            dialog.findViewById( res ).setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick(View v) {
                    sendResultAndDismiss( v, dialog, messageHandler );
                }
            } );
        }
        // The cancel button is optional in the layout; when present it dismisses without notifying
        // the callback.
        if ( dialog.findViewById( R.id.cancel_btn ) != null ) {
	        dialog.findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener( ) {
		        @Override
		        public void onClick(View v) {
			        dialog.dismiss( );
		        }
	        } );
        }
	    dialog.show( );
    }
}
