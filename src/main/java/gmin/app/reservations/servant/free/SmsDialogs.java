/*
 * Shows an editable text message in a dialog and hands the final text to a callback when the send
 * button is pressed. showSmsDialog prefills the field with the given message and wires the
 * buttons. sendSmsMessage reads the edited text, posts it together with the button id, and closes
 * the dialog. Cancel closes the dialog without posting anything.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class SmsDialogs {
    public static void showSmsDialog ( Activity context, String dlgTitle, String message, final Handler.Callback messageHandler ) {
        final StyledDialog dialog;

        dialog = new StyledDialog( context, R.style.custom_dialog_style );
        dialog.setContentView( R.layout.sms_2_grp_dlg );

        dialog.setTitle( dlgTitle );
        UiHelper.applyTitleStyle( dialog );
        dialog.setCancelable( true );

        ( (EditText) dialog.findViewById( R.id.msg_text_et ) ).setText( message );

        dialog.findViewById( R.id.send_msg_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                sendSmsMessage( v, dialog, messageHandler );
            }
        } );
        dialog.findViewById( R.id.cancel_btn ).setOnClickListener( new View.OnClickListener( ) {
            @Override
            public void onClick(View v) {
                dialog.dismiss( );
            }
        } );
        dialog.show( );
    }

    public static boolean sendSmsMessage ( View v, Dialog dialog, Handler.Callback messageHandler ) {
        boolean         retVal = true;
        Handler         msgHandler;
        Message         msg;
        String          message;

        message = ( (EditText) dialog.findViewById( R.id.msg_text_et ) ).getText( ).toString( );
        // Keeps the posted obj from being null; an empty field yields an empty string.
        if ( message == null )
            message = "";
        // The Handler uses the calling thread's looper, so the callback later receives arg1 as the
        // send button's id and obj as the message text.
        msgHandler = new Handler( messageHandler );
        msg = new Message( );
        msg.arg1 = v.getId( );
        msg.obj = message;
        msgHandler.sendMessage( msg );
        dialog.dismiss( );
        return retVal;
    }
}
