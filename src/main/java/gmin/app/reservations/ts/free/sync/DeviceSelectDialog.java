/*
 * Shows a modal list of Bluetooth devices, one DeviceButton each, and reports the chosen one by
 * posting a Message through a Handler built around the caller's callback. The dialog cannot be
 * dismissed with the back key; the cancel button closes it without posting anything, so the
 * callback only runs for an actual selection.
 */
package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.UiHelper;

import java.util.ArrayList;

public class DeviceSelectDialog {

	/**
	 * The callback receives a Message whose obj is the clicked DeviceButton; the device list is
	 * only read here.
	 */
	public static void showDeviceDialog(final Activity activity, ArrayList<BluetoothDevice> devices, String title, final Handler.Callback handlerCallback) {
		final StyledDialog dialog = new StyledDialog(activity, R.style.custom_dialog_style);
		dialog.setContentView(R.layout.device_select_dialog);
		dialog.setTitle(title);
		UiHelper.applyTitleStyle(dialog);
		dialog.setCancelable(false);

		LinearLayout table = (LinearLayout) dialog.findViewById(R.id.srvc_select_vlayout);

		int btnHeight = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams (android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin);

		lp.topMargin = margin;
		lp.bottomMargin =  margin;
		lp.leftMargin =  margin;
		lp.rightMargin =  margin;
		lp.height = btnHeight;
		lp.gravity = Gravity.CENTER;

		// Counter for content descriptions, so the buttons are labelled btdev0, btdev1 and so on
		// in list order.
		final int[] i = {0};
		// With an empty list the layout's own children stay as they are, and only the cancel
		// button acts.
		if (devices.size() > 0) {
			table.removeAllViews();
			for (BluetoothDevice device: devices) {
				DeviceButton btn = new DeviceButton (activity, device);
				UiHelper.setTextViewAppearance(activity, btn, R.style.dataForm_labelStyle);
				btn.setBackgroundResource(R.drawable.service5_selector);
				int padding = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);
				int paddingLeftRight = activity.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight);
				btn.setText (device.getName() + "");
				btn.setMinWidth(activity.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));
				btn.setContentDescription("btdev" + (i[0]++));
				btn.setPadding(paddingLeftRight, padding, paddingLeftRight, padding);

				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						handleSelection(v, dialog, handlerCallback);
					}
				});
				table.addView (btn, lp);
			}
		}

		View cancelBtn= dialog.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public static  boolean handleSelection (View srvBtn, Dialog dialog, Handler.Callback handlerCallback) {

		// The new Handler binds to the clicking thread's looper, so the callback runs from that
		// thread's queue after the dialog is dismissed.
		Handler hndlr = new Handler(handlerCallback);



		Message msg = new Message();
		// A view that is not a DeviceButton sends a null obj, which the manager's callback treats
		// as no selection.
		msg.obj = srvBtn instanceof DeviceButton ? (DeviceButton) srvBtn: (Button) null;

		hndlr.sendMessage(msg);
		dialog.dismiss();


		return true;
	}

}
