/*
 * Button that carries the BluetoothDevice it represents, so a click handler can read the chosen
 * device back from the clicked view.
 */
package gmin.app.reservations.ts.free.sync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Button;

public class DeviceButton extends Button {
    public long timestamp;
    BluetoothDevice device;

    public DeviceButton(Context context, BluetoothDevice device) {
        super(context);
        this.timestamp = timestamp;
        this.device = device;
    }
}
