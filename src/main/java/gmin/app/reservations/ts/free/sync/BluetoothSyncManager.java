/*
 * Runs one Bluetooth sync session for an activity. It both listens for and opens RFCOMM
 * connections on one service UUID, then reads packets on a ConnectedThread and turns each packet
 * type into SyncThread state changes, SyncDialog progress or a file written to disk. The
 * constructor links SyncThread and SyncDialog, registers a broadcast receiver, then either starts
 * the listening AcceptThread or asks the user to enable Bluetooth. The receiver and the
 * device-selection callback start a ConnectThread. acceptThread and connectThread are static, so
 * every instance shares them, and stopAll is what closes them and unregisters the receiver. UI
 * changes are posted to the handler created in the constructor, so any thread may request them.
 */
package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.CommonChecker;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class BluetoothSyncManager {

    final boolean isServer = false;
    final boolean autoConnect = true;

    BluetoothAdapter adapter = null;
    String modelPrefix = android.os.Build.MODEL + "  ";
    Handler handler = null;
    Activity activity = null;
    BroadcastReceiver receiver = null;
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    private String connectingText = null;
    private String connectedText = null;
    private String connectText = null;
    private String scanningText = null;

    SettingsStore settingsStore = null;
    ReservationDb databaseHelper = null;
    ContentValues settingsValues = null;
    /**
     * Static, so a listener started by an earlier instance survives until stopAll or the
     * constructor closes it.
     */
    static AcceptThread acceptThread;

    /**
     * Static outgoing connection shared by all instances; write() and the receiver treat a
     * non-null value as the current peer link.
     */
    static ConnectThread connectThread;
    String lastAddress = null;
    String lastDeviceName = null;
    String lastStatus = null;
    /**
     * Long-lived protocol state machine, started in the constructor and driven by packets from
     * ConnectedThread.
     */
    SyncThread protocolThread = null;
    SyncDialog progressReporter = null;

    private String dataDirectory = null;

    long pendingTimestamp = -1;

    int selectedIndex = -1;

    /**
     * Destination for the file announced by a type 5 packet; a fresh one is made for every type 5
     * packet, and stopAll clears it.
     */
    FileTransfer fileReceiver = null;
    /**
     * Set on the reading thread when a type 11 packet arrives; when the stream later fails, it
     * decides between RESULT_OK and RESULT_CANCELED.
     */
    volatile boolean syncFinished = false;
    /**
     * Bluetooth state at construction, read before requestEnable, so stopAll switches the adapter
     * off only if this manager found it off.
     */
    boolean adapterWasEnabled = false;

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * looper and every UI update is posted there.
     */
    public BluetoothSyncManager(Activity activity, ReservationDb dbHelper, SettingsStore settingsStoreArg) {
        this.activity = activity;
        databaseHelper = dbHelper;
        settingsStore = settingsStoreArg;
        handler = new Handler();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter nothing else is set up, so protocolThread and receiver stay null;
        // stopAll copes through its null checks and the caught unregister failure.
        if (adapter == null) return;

        // SyncThread and SyncDialog refer to each other, so the dialog is attached before the
        // thread starts running.
        protocolThread = new SyncThread(activity, dbHelper, settingsStoreArg);
        progressReporter = new SyncDialog(activity, handler, protocolThread);
        protocolThread.setDialog(progressReporter);
        protocolThread.start();

        settingsValues = SettingsStore.readConfigValues(activity);
        dataDirectory = settingsValues.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        // A blank configured path falls back to the first app-specific external files directory
        // when CommonChecker rejects external storage, and otherwise to the external storage root.
        if(dataDirectory.trim().equals("") ){
            if (!new CommonChecker().canUseExternalStorage(activity)) {
                dataDirectory = "" + ContextCompat.getExternalFilesDirs(activity, null)[0];
            }else{
                dataDirectory = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }

        connectingText = activity.getResources().getString(R.string.text_connecting);
        connectedText = activity.getResources().getString(R.string.text_connected);
        connectText = activity.getResources().getString(R.string.text_connect);
        scanningText = activity.getResources().getString(R.string.text_scanning);

        adapterWasEnabled = adapter.isEnabled();

        // Reacts to discovery results, adapter power changes and ACL link changes; each branch
        // checks its own action, so one intent can match only its own branch.
        receiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);
                    // Discovery can report the same device more than once; only the first report
                    // is kept for the selection dialog.
                    if(!devices.contains(device)) devices.add(device);
                }

                // When a scan ends with no live outgoing socket, the user is shown every device
                // collected since startScan cleared the list.
                if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    setConnectButtonEnabled(true);
                    BluetoothDevice device = null;
                    // getDevice returns the socket's remote device, so a non-null result means a
                    // connection is already in place, and its name is kept on the button.
                    if(connectThread != null) {
                        device = connectThread.getDevice();
                        if(device != null) {
                            setConnectButtonText(device.getName());
                            setConnectButtonEnabled(false);
                        }else {
                            setConnectButtonText(connectText);
                        }
                    }else {
                        setConnectButtonText(connectText);
                    }

                    if(device == null) {
                        //------ show dialog -----
                        DeviceSelectDialog.showDeviceDialog(activity,
                                devices,
                                BluetoothSyncManager.this.activity.getString(R.string.text_visibleDevices),
                                messageCallback);
                        return;
                    }


                }

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // ERROR is the fallback when the extra is missing, so it matches none of the
                    // states tested here.
                    int mode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                    if(mode == BluetoothAdapter.STATE_ON) {
                        // Starts listening only when no listener exists yet, and then requests
                        // discoverability, since the adapter has just come on.
                        if(acceptThread == null) {
                            acceptThread = new AcceptThread();
                            acceptThread.start();
                        }
                        startDiscoverable(activity);
                    }
                }

                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra (BluetoothDevice.EXTRA_DEVICE);

                    setConnectButtonText(device.getName());
                    setConnectButtonEnabled(false);

                    // An incoming link also triggers an outgoing RFCOMM connection to the same
                    // device, unless one is already in progress.
                    if(connectThread == null) {
                        connectThread = new ConnectThread(device);
                        connectThread.start();
                    }
                }

                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

                    setConnectButtonEnabled(true);
                    setConnectButtonText(connectText);

                    // Closing the ConnectThread also closes its ConnectedThread; clearing the
                    // static lets the next ACL connect or selection start a new one.
                    if(connectThread != null)
                        connectThread.close();
                    connectThread = null;

                }

            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registered before requestEnable below, so the STATE_ON broadcast that follows the user's
        // approval starts the AcceptThread.
        activity.registerReceiver(receiver, filter);

        if (adapter.isEnabled()) {
            // The static field may still hold a listener from an earlier instance; it is closed so
            // its server socket does not compete with the new one.
            if(acceptThread != null) acceptThread.close();
            acceptThread = new AcceptThread();
            acceptThread.start();
            startDiscoverable(activity);

        }else {
            requestEnable(activity);
        }

        // Gives the protocol thread a way back to write(), which sends over connectThread's
        // connection.
        protocolThread.setConnection(BluetoothSyncManager.this);

    }

    /**
     * Runs when DeviceSelectDialog posts a selection. A null or foreign msg.obj just restores the
     * connect label. Selecting the device already connected keeps the existing connection; any
     * other choice closes it and connects to the new device.
     */
    Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            setConnectButtonEnabled(true);
            if(msg.obj == null || !(msg.obj instanceof DeviceButton)) {
                setConnectButtonText(connectText);
                return false;
            }
            final DeviceButton selection = (DeviceButton)msg.obj;

            settingsValues = SettingsStore.readConfigValues(activity);

            if(!isAddressAllowed(selection.device.getAddress())) {
                onDeviceRejected();
                return false;
            }

            setConnectButtonText(selection.device.getName());
            setConnectButtonEnabled(false);

            boolean equal = false;
            if(connectThread != null && connectThread.getDevice() != null) {
                // With no address to compare, the existing connection is left untouched and no new
                // one is made.
                if(connectThread.getDevice().getAddress() == null)return false;
                equal  = connectThread.getDevice().getAddress().equals(selection.device.getAddress());
            }

            if(equal)return false;
            if(connectThread != null)
                connectThread.close();

            connectThread = new ConnectThread(selection.device);
            connectThread.start();

            return false;
        }
    };

    public void onDeviceRejected() {
    }

    private boolean isAddressAllowed(String address) {  // every device is currently accepted
        boolean allowed = true;
        return allowed;
    }


    /**
     * Stores the current time in milliseconds in the config row named by app_cfg_param_lastSyncTs;
     * update only changes existing rows, so if that row is missing nothing is written.
     */
    private void saveLastSyncTime() {
        Calendar cal = Calendar.getInstance();

        ContentValues values = new ContentValues();
        SQLiteDatabase db = null;
        String table = activity.getString(R.string.db_tbl_config);

        values.clear();
        values.put(activity.getString(R.string.tc_cfg_param_value), cal.getTimeInMillis());
        String where = activity.getString(R.string.tc_cfg_param_name) + " = ?";
        String whereArgs[] = {activity.getString(R.string.app_cfg_param_lastSyncTs)};
        db = databaseHelper.getWritableDatabase();
        db.update(table, values, where, whereArgs);
    }


    /**
     * Safe to call from background threads: the change runs later on the handler's thread, so
     * fText is captured in a final copy.
     */
    private void setConnectButtonText(String text) {
        final String fText = text;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Drawable img = null;
                boolean wifiBtnEnabled = false;
                Button btn = (Button) activity.findViewById(R.id.connect_btn);
                btn.setText(fText);

                // The four status labels mean no peer is connected, giving the offline icon and a
                // disabled mirror button; any other text is taken as a device name, giving the
                // online icon and enabling it.
                if(fText.equals(scanningText) ||
                        fText.equals(connectText) ||
                        fText.equals(connectingText) ||
                        fText.equals(connectedText)) {

                    wifiBtnEnabled = false;
                    img  = activity.getResources().getDrawable(android.R.drawable.presence_offline);
                }else {
                    wifiBtnEnabled = true;
                    img  = activity.getResources().getDrawable(android.R.drawable.presence_online);
                }

                activity.findViewById(R.id.req_mirror_btn).setEnabled(wifiBtnEnabled);

                btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
            }
        });
    }

    private void setConnectButtonEnabled(boolean enabled) {
        final boolean fEnabled = enabled;
        handler.post(new Runnable() {
            @Override
            public void run() {
                View btn = activity.findViewById(R.id.connect_btn);
                btn.setEnabled(fEnabled);
            }
        });
    }


    public BluetoothAdapter getAdapter(){
        return adapter;
    }

    /**
     * Asks for 300 seconds of discoverability with request code 2, and only if the adapter is not
     * already connectable and discoverable.
     */
    public synchronized void startDiscoverable(Activity activity) {
        if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            activity.startActivityForResult(discoverableIntent, 2);
        }
    }

    /**
     * Ends the session. It flags and interrupts the protocol thread, closes both static threads
     * (and with them their connected sockets), and switches Bluetooth off only if it was off at
     * construction and isBluedtoothFile is false. It then unregisters the receiver.
     */
    public synchronized void stopAll(Activity activity, boolean isBluedtoothFile) {
            if(protocolThread  != null) {
                protocolThread.destroyed = true;
                try {
                    protocolThread.interrupt();
                }catch (Exception ex) {

                }

            }

            fileReceiver  = null;

            if(acceptThread != null) {
                acceptThread.close();
                acceptThread = null;
            }

            if (connectThread != null) {
                connectThread.close();
                connectThread = null;
            }


            if(adapter != null && ! isBluedtoothFile) {
                final boolean adapterWasEnabledF = adapterWasEnabled;
                if(!adapterWasEnabledF) {
                    adapter.disable();
                }
            }

        // Unregistering a receiver that is null or already unregistered throws; that is ignored,
        // so stopAll can be called more than once.
        try {
            activity.unregisterReceiver(receiver);
        }catch(Exception ex) {

        }
    }

    public boolean isSupported() {
        return true;
    }

    public void reset() {
    }

    /**
     * Sends only over the connection owned by connectThread; a socket accepted by AcceptThread is
     * not reached through here.
     */
    public synchronized void write(byte[] data) {
        if(connectThread != null)
            connectThread.write(data);
    }

    /**
     * Request code 1; the result arrives as an ACTION_STATE_CHANGED broadcast, not as a return
     * value.
     */
    public synchronized void requestEnable(Activity activity) {
        if (!adapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        }
    }

    /**
     * Restarts discovery with an empty list; results arrive through ACTION_FOUND and the list is
     * offered once ACTION_DISCOVERY_FINISHED fires.
     */
    public synchronized void startScan(Activity activity) {
        requestEnable(activity);
        devices.clear();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }

        adapter.startDiscovery();
        setConnectButtonEnabled(false);
        setConnectButtonText(scanningText);
    }


    /**
     * Accepts one incoming RFCOMM connection, hands it to a ConnectedThread and stops listening.
     */
    private class AcceptThread extends Thread {
        private ConnectedThread connectedThread;
        private final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                // sppUuid is an instance field initializer, so it is already set when the
                // constructor body creates this thread. On failure serverSocket stays null.
                tmp = adapter.listenUsingRfcommWithServiceRecord("BT_TEST", sppUuid);
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = tmp;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;

            try {
                // accept blocks until a peer connects; close() from another thread makes it throw,
                // which ends the thread.
                while (true) {
                    if(serverSocket != null) socket = serverSocket.accept();
                    if (socket != null) {
                        break;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // The listener is closed after the first accepted socket, so each AcceptThread serves
            // exactly one incoming connection.
            try {
                serverSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if(connectedThread != null) connectedThread.close();

            connectedThread = new ConnectedThread(socket, "AcceptThread");
            connectedThread.start();
        }

        public synchronized void close() {
            try {
                serverSocket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if(connectedThread != null) connectedThread.close();
            connectedThread = null;
        }
    }

    /**
     * Name-based UUID from fixed bytes, so every device running this code derives the same value
     * and the listener and connector can find each other.
     */
    final UUID sppUuid = UUID.nameUUIDFromBytes("0123456789012345".getBytes());

    /**
     * Opens an outgoing RFCOMM connection to one device and, on success, hands the socket to a
     * ConnectedThread.
     */
    private class ConnectThread extends Thread {
        ConnectedThread connectedThread = null;
        private final BluetoothDevice device;
        private final BluetoothSocket socket;

        public ConnectThread(BluetoothDevice device) {
            BluetoothSocket tmp = null;
            this.device = (device);
            try {
                tmp = device.createRfcommSocketToServiceRecord(sppUuid);
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            socket = tmp;
        }

        @Override
        public void run() {
            // Discovery is cancelled before connecting, because an ongoing scan slows an RFCOMM
            // connect.
            adapter.cancelDiscovery();

            try {
                // Blocks until connected or failed; on failure the socket is closed and the thread
                // ends without a ConnectedThread, so write() sends nothing.
                socket.connect();
            } catch (IOException ex) {
                ex.printStackTrace();
                try {
                    socket.close();
                } catch (IOException ex2) {
                    ex2.printStackTrace();
                }
                return;
            }

            if (connectedThread != null) connectedThread.close();

            connectedThread = null;
            connectedThread = new ConnectedThread(socket, "ConnectThread");
            connectedThread.start();
        }

        public synchronized void close() {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (connectedThread != null) connectedThread.close();
            connectedThread = null;
        }

        public synchronized void write(byte[] data) {
            if(connectedThread != null) connectedThread.write(data);
        }

        /**
         * Null only when socket creation failed; callers read null as having no connected device.
         */
        public synchronized BluetoothDevice getDevice() {
            if(socket == null) return null;
            return socket.getRemoteDevice();
        }
    }

    /**
     * Owns one open socket. It reads packets in a loop and dispatches each one by its type byte,
     * and it writes raw byte arrays for the protocol.
     */
    private class ConnectedThread extends Thread {
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final BluetoothSocket socket;

        String threadName = "";

        public ConnectedThread(BluetoothSocket socket, String name) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            this.socket = socket;
            threadName = name;
            try {
                tmpIn = socket.getInputStream();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            try {
                tmpOut = socket.getOutputStream();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            inputStream = tmpIn;
            outputStream = tmpOut;
        }

        @Override
        public void run() {

            // Each read of up to 1024 bytes is handled as one packet; the type and value are taken
            // from the start of the buffer.
            byte[] buffer = new byte[1024];

            while (true) {
                int bytes = 0;

                try {
                    bytes = inputStream.read(buffer);
                    byte packetType = PacketUtil.getType(buffer);

                    long gotData = PacketUtil.readLong(buffer);

                    // Type 2 opens step 1 of the progress dialog for allowed peers; otherwise
                    // onDeviceRejected is called.
                    if(packetType == 2) {
                        if(!isAddressAllowed(socket.getRemoteDevice().getAddress())) {
                            onDeviceRejected();
                        }else progressReporter.show(1);

                    }else

                    if(packetType == 3) {
                        // Type 3 marks the peer as ready (remote state 1), moves the local state
                        // to 2 and shows step 2.
                        protocolThread.setRemoteState ((byte)1);
                        protocolThread.setState((byte) 2);
                        progressReporter.show(2);

                    }else

                    if(packetType == 10) {

                        // The packet's long value is narrowed to the record count before the state
                        // becomes 5.
                        protocolThread.setRecordCount ((int) gotData);
                        protocolThread.setState((byte) 5);
                    }else

                    if(packetType == 5) {

                        // A new receiver is created even when no file is opened. The temp file is
                        // opened with the announced size only in sync state 2, which then moves to
                        // 3.
                        fileReceiver = new FileTransfer();
                        if(dataDirectory != null &&
                                dataDirectory.length() > 1) {
                            if(protocolThread.getSyncState() == 2) {
                                fileReceiver.openForWrite(dataDirectory + "/" + "tmpFile.snc", gotData);
                                protocolThread.setState((byte) 3);
                            }else if(protocolThread.getSyncState() == 3) {

                            }
                        }

                        // reply through the manager's connection
                        byte[] stateBuffer = new byte[9];
                        // Every type 5 and type 6 packet is answered with a nine-byte type 7
                        // packet carrying 0.
                        PacketUtil.writeType((byte)7, stateBuffer);
                        PacketUtil.writeLong(0, stateBuffer);
                        BluetoothSyncManager.this.write(stateBuffer);

                    }else

                    if(packetType == 6) {
                        // A data chunk that arrives before any type 5 packet ends this reading
                        // thread.
                        if(fileReceiver == null) return;

                        int reslt = fileReceiver.writeChunk(buffer, bytes);
                        // Multiplying before dividing keeps integer precision: position 512 of
                        // total 2048 gives 51200 / 2048 = 25, whereas 512 / 2048 * 100 would give
                        // 0.
                        int percents = (int)((fileReceiver.getPosition() * 100) / fileReceiver.getTotal());
                        progressReporter.setProgress(percents);

                        // On chunk result 5 the received file's path goes to the protocol thread,
                        // and only a thread in state 3 advances to 4.
                        if(reslt == 5) {

                            protocolThread.setFilePath(fileReceiver.getPath());
                            if(protocolThread.getSyncState() == 3) protocolThread.setState((byte) 4);
                        }

                        byte[] stateBuffer = new byte[9];
                        PacketUtil.writeType((byte)7, stateBuffer);
                        PacketUtil.writeLong(0, stateBuffer);
                        BluetoothSyncManager.this.write(stateBuffer);

                    }else

                    if(packetType == 7) {
                        protocolThread.pause();

                    }else

                    if(packetType == 8) {
                        protocolThread.acknowledge();

                    }else

                    if(packetType == 9) {
                        protocolThread.setState((byte) 5);

                    }else

                    if(packetType == 1) {
                        protocolThread.cancel();

                    }else

                    if(packetType == 11) {

                        // Type 11 finishes the sync. It records the time, sets syncFinished and
                        // cancels the protocol, then closes the activity with RESULT_OK after one
                        // second so the done title stays visible.
                        saveLastSyncTime();
                        syncFinished = true;
                        progressReporter.setTitle(activity.getString(R.string.text_done));
                        protocolThread.cancel();

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent resultIntent = new Intent();
                                activity.setResult(Activity.RESULT_OK, resultIntent);
                                activity.finish();

                            }
                        }, 1000);
                    }

                } catch (IOException ex) {
                    // Any read failure, including the peer closing the socket, ends the activity;
                    // syncFinished chooses between RESULT_OK and RESULT_CANCELED.
                    ex.printStackTrace();
                    Intent resultIntent = new Intent();
                    activity.setResult(syncFinished ? Activity.RESULT_OK : Activity.RESULT_CANCELED, resultIntent);
                    activity.finish();
                    return;
                }
            }
        }

        /**
         * Synchronized, so writes from the read loop and from the protocol thread go out one whole
         * array at a time; write failures are only logged.
         */
        public synchronized void write(byte[] data) {
            if(data == null) return;
            try {
                outputStream.write(data);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * The socket is closed first, which unblocks a pending read; each later step has its own
         * catch, so one failure does not skip the rest.
         */
        public synchronized void close() {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try {
                inputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            try{
                outputStream.flush();
            } catch (IOException ex) {
            }
            try {
                outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }
}
