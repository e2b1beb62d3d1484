/*
 * Shows a centered, cancelable dialog with five color filter buttons and reports the tapped one
 * back. Each button's click goes through onColorButtonClick. That method wraps the caller's
 * Handler.Callback in a new Handler, sends a Message whose arg1 is the button's view id, and
 * dismisses the dialog, so the callback runs later through the message queue rather than inside
 * the click.
 */
package gmin.app.reservations.tiles.free.map;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import gmin.app.reservations.servant.free.R;

/**
 * Dialog for choosing the map color filter.
 */
public class MapColorDialog
{
	/**
	 * Shows the color filter options dialog; the chosen button id is sent to the callback.
	 */
	public static boolean showColorDialog(final Activity activity, final Handler.Callback filterSelCallback)
	{
		final Dialog dialog = new Dialog(activity, R.style.notitle_dialog_style);
		dialog.setContentView(R.layout.map_colors_dlg);
		dialog.setCancelable(true);
		
		final Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);
		
		// Buttons
		int[] colorButtonIDs = {R.id.set_bright_btn, R.id.d1_btn, R.id.d2_btn, R.id.n1_btn, R.id.n2_btn};
		
		for (int id : colorButtonIDs)
		{
			dialog.findViewById(id).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onColorButtonClick(v, dialog, filterSelCallback);	
				}
			});
		}
		
		// Below API 23 the brightness button and its separator line are hidden, leaving only the
		// four other filter buttons to choose from.
		if (Build.VERSION.SDK_INT< Build.VERSION_CODES.M) 
		{
			dialog.findViewById(R.id.set_bright_btn).setVisibility(View.GONE);
			dialog.findViewById(R.id.brightness_sep_ln).setVisibility(View.GONE);
		}
		
		dialog.setCanceledOnTouchOutside(true);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
			}
		});

		dialog.show();
		
		return false;
	}

	public static boolean onColorButtonClick(View v, Dialog dialog, Handler.Callback filterSelCallback)
	{				
		// new Handler(Callback) binds to the calling thread's Looper, so this must run on a thread
		// that has one, such as the UI thread where clicks arrive; the callback can tell the
		// choice only by comparing arg1 with the R.id values.
		Handler handler = new Handler(filterSelCallback);
		Message msg = new Message();
		msg.arg1 = v.getId();
		handler.sendMessage(msg);
		dialog.dismiss();
		
		return true;
	}
}
