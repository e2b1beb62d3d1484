package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import java.util.List;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class WhatsAppHelper {
	
	/**
	 * Helper functions for WhatsApp related contacts queries and dialogs.
	 */
	
	/**
	 * Helper function to get the display_name associated with this number
	 * @param number The phone number to look up
	 * @param cs The context
	 * @return The display name, or an empty string if none was found
	 */
	public static String lookupContactName(String number, Context cs){
        // The number is URI-encoded so that characters such as "+" or spaces stay within a single
        // path segment.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cur = cs.getContentResolver().query(uri, projection, null, null, null);
        String name = "";
        if (null != cur) {
            if (cur.moveToFirst()) {
                // When several contacts match, only the first row's name is used; with no match
                // the result stays "".
                name = cur.getString(0);
            }
            cur.close();
        }
        return name;
	}
	
	/**
	 * Show the Whatsapp Dialog
	 * @param activity - The activity context
	 * @param phoneNumY The destination number to send the message to.
	 * @param contactNm The contact name shown in the title.
	 */
	public static void showWhatsAppDialog(final Activity activity, final String phoneNumY, final String contactNm){
        final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.cu_list_item_dlg_whatsapp);
        dialog.setTitle(activity.getString(R.string.whatsApp)+": "+contactNm);
        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);        
        // When the permission request returns true, the method stops here and the dialog built
        // above is never shown.
        if(true == PermissionHelper.requestPermissions(activity, new Handler(), 5)){
            return;
        }
        
        // All three buttons share one Intent; each handler sets its own data and package before
        // starting it.
        final Intent intent = new Intent();
        // The lookup gives a display name, and both id searches below match on that display name,
        // not on the number.
        final String voiceConId = lookupContactName(phoneNumY, activity);
        // The ids are resolved before the dialog is shown so that buttons with no matching
        // WhatsApp data row can be disabled.
        final int voiceContactId = findVoiceContactId(voiceConId, activity);
        final int videoContactId = findVideoContactId(voiceConId, activity);
        intent.setAction(Intent.ACTION_VIEW);
        
        //msg_btn setOnClickListener
        dialog.findViewById(R.id.msg_btn).setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				dispatchDialogAction(v, dialog, new Handler.Callback() {
                
					@Override
					public boolean handleMessage(Message msg) {
						
				        intent.setPackage(activity.getString(R.string.whatsApp_pkg_name));
				        //Use SystemClock to get a time dependent unique string. 
				        String txMsg_url = activity.getString(R.string.whatsApp_txMsgURL_prefix)+phoneNumY+"&text=Unique Code - "+SystemClock.elapsedRealtime();
				        intent.setType("text/plain");
				        intent.setData(Uri.parse(txMsg_url));
				        activity.startActivity(intent);
                        return false;
                    }
				});
			}
		});
        
        //voice_btn setOnClickListener
        if(voiceContactId == 0){
            ((View) dialog.findViewById(R.id.voice_btn)).setAlpha(0.65f);
            // An id of 0 means no voice data row was found, so the button is dimmed, disabled and
            // given no listener.
            dialog.findViewById(R.id.voice_btn).setEnabled(false);
        }
        else{
            dialog.findViewById(R.id.voice_btn).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dispatchDialogAction(v, dialog, new Handler.Callback() {
                    
                        @Override
                        public boolean handleMessage(Message msg) {                
                            intent.setDataAndType(Uri.parse(activity.getString(R.string.phoneContactQuery_prefix)+voiceContactId), 
                                             activity.getString(R.string.whatsApp_mimetype_prefix)+
                                             activity.getString(R.string.whatsApp_mimetype_suffix_voice));
                            intent.setPackage(activity.getString(R.string.whatsApp_pkg_name));
                            // Voice and video calls use the same request code, so the result
                            // cannot tell them apart by that code.
                            activity.startActivityForResult(intent, 21223);
                            return false;
                        }
                    });
                }
            }); 
        }
        
        //video_btn setOnClickListener
        if(videoContactId == 0){
            ((View) dialog.findViewById(R.id.video_btn)).setAlpha(0.65f);
            // An id of 0 means no video data row was found; the button gets no listener.
            dialog.findViewById(R.id.video_btn).setEnabled(false);            
        }
        else{
            dialog.findViewById(R.id.video_btn).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    dispatchDialogAction(v, dialog, new Handler.Callback() {
                    
                        @Override
                        public boolean handleMessage(Message msg) {
                            intent.setDataAndType(Uri.parse(activity.getString(R.string.phoneContactQuery_prefix)+videoContactId), 
                                             activity.getString(R.string.whatsApp_mimetype_prefix)+
                                             activity.getString(R.string.whatsApp_mimetype_suffix_video));
                            intent.setPackage(activity.getString(R.string.whatsApp_pkg_name));
                            activity.startActivityForResult(intent, 21223);
                            return false;
                        }
                    });
                }
            });
        } 
        
        //cancel_btn setOnClickListener
        dialog.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.show();
	}	
	
	/**
	 * Check if whatsApp is installed on the device or not.
	 * @param context Context to from which it is called
	 * @return true if installed, else false
	 */
	public static boolean isWhatsAppInstalled(Context context){
        PackageManager pm = context.getApplicationContext().getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        boolean installed = false;
        for (PackageInfo packageInfo : packages) {
                // Every installed package is scanned for the name taken from the string resource;
                // the first match ends the loop.
                if(packageInfo.packageName.equals(context.getString(R.string.whatsApp_pkg_name))){
                    installed=true; 
                    break;
                }
        }
        return installed;	    
	}	
	
	/**
     * When a button is clicked in the dialog, the dialog is dismissed
     * and the callback is triggered with the button's id and text,
     * unless the purchase check fails.
     * @param v - The view selected
     * @param dialog - the dialog to dismiss 
     * @param callback - the callback to trigger after the check.
     * @return always true.
     */
    public static boolean dispatchDialogAction(View v, Dialog dialog, Handler.Callback callback){
        // The action runs only when isPurchaseRequired returns true. Otherwise a renewal message
        // is shown and the dialog stays open.
        if(!AdPolicy.isPurchaseRequired(dialog.getContext())){
            UiHelper.showTemporaryMessage(dialog.getContext(), 
                                          dialog.getContext().getString(R.string.text_PurchaseRenewalRquiredEx));
        }
        else{
            // The Handler is bound to this thread's looper, so the callback runs on a later pass,
            // after the dialog is dismissed below.
            Handler trigger = new Handler(callback);
            Message userChosen = new Message();
            // arg1 carries the clicked view's id; obj carries the button text, or "" for a view
            // that is not a Button.
            userChosen.arg1 = v.getId();
            userChosen.obj = "";
            if(v instanceof Button){
                userChosen.obj = ((Button)v).getText().toString().toString(); //Button text
            }
            
            trigger.sendMessage(userChosen);
            dialog.dismiss();            
        }
        return true;
    }	
	
	/**
	 * Find the id of the contact's WhatsApp voice data row.
	 * @param phoneNo The display name of the contact
	 * @param context The context
	 * @return The data row id, or 0 if there is none
	 */
	public static int findVoiceContactId(String phoneNo, Context context) {
        int i = 0;
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.Data._ID};
        // The match is an exact display name plus the WhatsApp voice mime type; phoneNo receives a
        // display name from showWhatsAppDialog.
        String selection = ContactsContract.Data.DISPLAY_NAME+"=? and "+ContactsContract.Data.MIMETYPE+"=?"; 
        
        String voiceMimeType = context.getString(R.string.whatsApp_mimetype_prefix)+
                               context.getString(R.string.whatsApp_mimetype_suffix_voice);
        String selectionArgs[] = new String[]{phoneNo, voiceMimeType};
        Cursor cur = cr.query(uri, projection, selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME);
        if(null != cur && cur.getCount() > 0) {
            // From the cursor's initial position, moveToNext lands on the first row, so with
            // several matches only the first id is returned.
            cur.moveToNext();
            i = cur.getInt(cur.getColumnIndex(ContactsContract.Data._ID));    
        }
        if(null != cur) {    
            cur.close();
        }        
        return i;                
    }
    
    /**
     * Find the id of the contact's WhatsApp video data row.
     * @param phoneNo The display name of the contact
     * @param context The context
     * @return The data row id, or 0 if there is none
     */
    public static int findVideoContactId(String phoneNo, Context context) {
        int i = 0;
        ContentResolver cr = context.getContentResolver();
        Uri uri = ContactsContract.Data.CONTENT_URI;
        String[] projection = new String[]{ContactsContract.Data._ID};
        String selection = ContactsContract.Data.DISPLAY_NAME+"=? and "+ContactsContract.Data.MIMETYPE+"=?"; 
        
        String videoMimeType = context.getString(R.string.whatsApp_mimetype_prefix)+
                               context.getString(R.string.whatsApp_mimetype_suffix_video);
        String selectionArgs[] = new String[]{phoneNo, videoMimeType};
        Cursor cur = cr.query(uri, projection, selection, selectionArgs, ContactsContract.Data.DISPLAY_NAME);
        if(null != cur && cur.getCount() > 0) {
            // With several matches only the first row's id is returned; 0 means there is none.
            cur.moveToFirst();
            i = cur.getInt(cur.getColumnIndex(ContactsContract.Data._ID));    
        }
        if(null != cur) {    
            cur.close();
        }        
        return i;
    }    
}
