/*
 * Shows a centered delete-confirmation dialog with an optional 'also' checkbox row, and reports
 * the choice through a Handler callback whose message carries the clicked button's id and the
 * checkbox state.
 */
package gmin.app.reservations.servant.free;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import gmin.app.lib.modcsappcommon.StyledDialog;

public class ConfirmDeleteDialog {

	public static void showConfirmDialog(View view, String title, 
			final Handler.Callback callback,
			boolean showAlso) {
		final Dialog dialog = new StyledDialog(view.getContext(), R.style.custom_dialog_style);
		dialog.setContentView(R.layout.confirm_delete_dialog);
		dialog.setTitle(title);
		UiHelper.applyTitleStyle(dialog);
		
		dialog.setCancelable(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		// Clears the blur-behind flag so the content behind the dialog is not blurred.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
		window.setAttributes(wlp);
		
		dialog.findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vw) {
				onConfirmClicked(vw,dialog,callback);
			}}
		);
		// Cancel takes the same path as OK; the callback tells the two apart by msg.arg1.
		dialog.findViewById(R.id.cancel_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View vw) {
				onConfirmClicked(vw,dialog,callback);
			}}
		);
		if (showAlso)
			dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.VISIBLE);
		else
			dialog.findViewById(R.id.del_pbook_also_rl).setVisibility(View.GONE);
		
		dialog.show();
	}
	
	public static boolean onConfirmClicked(View vw, Dialog dialog, 
			final Handler.Callback callback) {
		Handler handler = new Handler(callback);
		Message msg = new Message();
		// The checkbox is read even when its row is hidden, so arg2 reflects its checked state
		// whatever showAlso was.
		boolean delAlso = ((CheckBox) dialog.findViewById(R.id.del_pbook_also_cb)).isChecked();
	   			
	    msg.arg1 = vw.getId();
	    msg.arg2 = ((delAlso) ? 1: 0);
	    // The Handler is bound to the calling thread's looper, so the callback runs later on that
	    // thread, after dismiss() below.
	    handler.sendMessage(msg);
	    dialog.dismiss();
	    return true;
	}
}
