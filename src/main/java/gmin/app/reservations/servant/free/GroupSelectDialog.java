/*
 * Builds a dialog that lists every available servant from the database as a button, and delivers
 * the chosen servant's row id to a Handler callback. Each button's background is picked by the
 * servant's const id, and its label joins surname and name. Tapping a button sends the row id and
 * dismisses the dialog. The cancel button only dismisses it.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class GroupSelectDialog {
	
	public static void showGroupSelectDialog(Activity activ, ReservationDb app_db, 
			final Handler.Callback callback) {
		final Dialog dialog = new StyledDialog(activ, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.cu_group_select_dialog);
		dialog.setTitle(activ.getResources().getText(R.string.text_Group));
		
		UiHelper.applyTitleStyle(dialog);
		
		dialog.setCancelable(true);
		
		Button btn = null;
		RowValues rv;
		ArrayList<RowValues> services;
		
		services = ServantDb.loadServantSummaries(activ, app_db);
		// With no servants the method returns before show(), so no dialog appears and the callback
		// is never called.
		if (services == null || services.size() == 0)
			return;
		LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.items_list_ll);
		ll.removeAllViews();
		LinearLayout.LayoutParams btnLayoutParam, lParam;
		lParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both names refer to the same LayoutParams object, so the margins set below go onto it,
		// and that one object is shared by every button added.
		btnLayoutParam = lParam;  
        // Side margins are 60% and the bottom margin 52% of dialog_layout_margin, truncated to
        // whole pixels; a 20 px margin gives 12 px sides and a 10 px bottom.
        btnLayoutParam.leftMargin = btnLayoutParam.rightMargin = (int)(activ.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.6F);
        btnLayoutParam.bottomMargin = (int)(activ.getResources().getDimensionPixelSize(R.dimen.dialog_layout_margin) * 0.52F);
        btnLayoutParam.topMargin = 0;
		
		for (int i = 0; i < services.size(); i++) {
			rv = services.get(i);
			// skip unavailable servants
			if (rv.getValues().getAsInteger(activ.getString(R.string.tc_servant_available)) == 0) continue;
			
			// rowId is copied into a final local so that each click listener captures its own
			// servant's id.
			final long rowId = rv.getRowId(); 
			final int src = rv.getValues().getAsInteger(activ.getString(R.string.tc_servant_const_id));
    		final String name = rv.getValues().getAsString(activ.getString(R.string.tc_servant_surname)) 
    				+ rv.getValues().getAsString(activ.getString(R.string.tc_servant_name));
			btn = new Button(activ);
			btn.setBackgroundResource(ServantDb.getServantIconRes(activ, src));
			
			UiHelper.setTextViewAppearance(activ, btn, R.style.dialog_menu_item_style);
			
			btn.setSingleLine();
			btn.setEllipsize(TextUtils.TruncateAt.END);
			btn.setTextColor(0xffffffff);

			btn.setText(name);
			btn.setPadding(activ.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
					activ.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding), 
					activ.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight), 
					activ.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));
			btn.setOnClickListener (
					new OnClickListener() {
						public void onClick(View view) {
							onGroupSelected(view, dialog, callback, rowId);
						}}
				);
			ll = (LinearLayout)dialog.findViewById(R.id.items_list_ll);
	      	ll.addView(btn, btnLayoutParam);
		}
		
		((ImageButton) dialog.findViewById(R.id.srvc_sel_dialog_cancel_btn)).setOnClickListener (
				new OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
				}}
		);
		dialog.show();
	}
	
	public static boolean onGroupSelected(View view, Dialog dialog, 
			final Handler.Callback callback, long rowId) {
		Handler handler = new Handler(callback);
		Message msg = new Message();
		// The row id goes into msg.obj as a Long, while arg1 and arg2 stay 0, so the callback must
		// read obj.
		msg.obj = new Long(rowId); 
		handler.sendMessage(msg);
		dialog.dismiss();
		return true;
	}
	
}
