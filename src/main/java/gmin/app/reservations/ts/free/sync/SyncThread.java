/*
 * Runs one device's side of a backup sync as a polling state machine. State 0 is idle, 2 exports
 * the backup, 3 sends it, 4 imports a received backup or waits for the peer's import, and 5 sends
 * or waits for photos. The run loop calls runStep every 50 ms until destroy. The nested
 * SenderThread streams queued files through FileTransfer and the connection while runStep
 * busy-waits on it. A remoteState of 2, set from the dialog, selects the sending branch of each
 * step, and any other value selects the receiving branch.
 */
package gmin.app.reservations.ts.free.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import gmin.app.lib.modcsappcommon.CommonChecker;
import gmin.app.reservations.servant.free.BackupHelper;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.SettingsStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SyncThread extends Thread {
    SyncDialog          dialog;
    BluetoothSyncManager connection;
    String              deviceName = Build.MODEL + "  ";

    /**
     * destroyed ends the run loop, which then also ends the sender's loop.
     */
    volatile boolean destroyed = false;

    /**
     * cancel sets this flag and the start of each runStep clears it, so it stops only a step
     * already running when cancel arrives.
     */
    volatile boolean cancelRequested    = false;
    /**
     * timeoutMillis follows the state passed to setState, and stateStartMillis records when that
     * state was entered. A value of -1 means no limit or not started.
     */
    long    timeoutMillis      = -1;
    long    stateStartMillis   = -1;
    /**
     * paused and acknowledged are the sender's flow-control signals, set from other threads
     * through pause and acknowledge.
     */
    volatile boolean paused;
    boolean acknowledged;

    public final long noTimeoutA     = -1;
    public final long noTimeoutB     = -1;
    /**
     * Three minutes is 180000 ms and five minutes is 300000 ms.
     */
    public final long shortTimeout   = 3 * 60 * 1000;
    public final long mediumTimeout  = 3 * 60 * 1000;
    public final long longTimeout    = 5 * 60 * 1000;
    public final long extraLongTimeout    = 5 * 60 * 1000;


    static long     startMillis = System.currentTimeMillis();
    //state machine
    volatile byte    state       = 0;
    /**
     * -1 means no side has been chosen. The dialog's OK button sets 2 on the device that accepts.
     */
    byte    remoteState = -1;
    SenderThread sender;

    Activity               activity;

    String filePath;//backup path

    String        backupPath;
    ReservationDb dbHelper;
    SettingsStore prefs;
    ArrayList<String>        photoPaths;
    int                      recordCount;
    int                      recordIndex;
    Handler handler;

    public SyncThread(Activity activity, ReservationDb dbHelper, SettingsStore prefs) {
        this.activity                = activity;
        this.dbHelper = dbHelper;
        this.prefs = prefs;
        handler = new Handler();

        // An empty configured backup path falls back to external storage. It uses the app-specific
        // external files directory when canUseExternalStorage is false, and the shared storage
        // root otherwise.
        ContentValues cv = SettingsStore.readConfigValues(activity);
        String sPath = cv.getAsString(activity.getResources().getString(R.string.app_cfg_param_bcp_path));
        backupPath = sPath;
        if (backupPath.trim().equals("")) {
            CommonChecker cc = new CommonChecker();
            if (!cc.canUseExternalStorage(activity))
                backupPath = "" + ContextCompat.getExternalFilesDirs(activity, null)[0];
            else {
                backupPath = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }

        // The sender starts at once and spins until a file is queued and sending is enabled.
        sender = new SenderThread();
        sender.start();
    }

    public synchronized byte getSyncState() {
        return state;
    }

    public synchronized void setRemoteState(byte remoteState_) {
        remoteState = remoteState_;
    }

    //API
    public void setRecordCount(int recordCount_) {
        recordCount = recordCount_;
        recordIndex = 0;
    }

    //API
    public synchronized void setConnection(BluetoothSyncManager manager_) {
        connection = manager_;
    }

    public synchronized void setDialog(SyncDialog dialog_) {
        dialog = dialog_;
    }

    //API
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    //API
    public synchronized void cancel() {
        // remoteState and the timer are reset even when the machine is already idle.
        remoteState = -1;
        stateStartMillis = -1;

        // Returning at state 0 also ends the nested call that dismissDialog makes back into
        // cancel.
        if (state == 0)
            return;

        state = 0;

        if (sender != null && !sender.isIdle())
            sender.cancelSending();

        // A type 1 packet with a zero long is what the peer receives on cancel. connection must
        // already be set by setConnection.
        byte[] confirmPacket = new byte[9];
        PacketUtil.writeType((byte) 1, confirmPacket);
        PacketUtil.writeLong(0, confirmPacket);
        connection.write(confirmPacket);

        if (dialog != null)
            dialog.dismissDialog();

        cancelRequested = true;
    }

    public synchronized void setState(byte state_) {
        // After a cancel, every state change is forced to 0 until the next runStep clears the
        // flag. The timeout still follows state_, so setState(2) then leaves state 0 with a 180000
        // ms timeout.
        if (cancelRequested == true)
            state = 0;
        else {
            state = state_;
            stateStartMillis = new Date().getTime();
        }

        // States outside 0 to 5 leave timeoutMillis unchanged.
        if (state_ == 0 || state_ == 1) {
            timeoutMillis = noTimeoutA;
        } else if (state_ == 2 || state_ == 3) {
            timeoutMillis = shortTimeout;
        } else if (state_ == 4 || state_ == 5) {
            timeoutMillis = longTimeout;
        }
    }

    public void clearPaused() {
        paused = false;
    }

    public void pause() {
        paused = true;
    }

    public void destroy() {
        destroyed = true;
        // Thread.destroy() is gone from the platform; the flag above ends the run loop.
    }

    public boolean isPaused() {
        return paused;
    }

    public synchronized void acknowledge() {
        acknowledged = true;
    }

    public synchronized void clearAcknowledge() {
        acknowledged = false;
    }

    public synchronized boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Runs once per loop pass. A case may block on the sender or the import, so the next pass
     * starts only when it returns.
     */
    private void runStep() {
        cancelRequested = false;

        byte[] confirmPacket;

        switch (state) {
            // ready to send
            case 2:
                dialog.setMode(2, true);

                // Only the accepting side acts here. It sends type 3, writes the backup under
                // backupPath, and queues it for the sender.
                if (remoteState == 2) {
                    confirmPacket = new byte[9];
                    PacketUtil.writeType((byte) 3, confirmPacket);
                    PacketUtil.writeLong(0, confirmPacket);
                    connection.write(confirmPacket);

                    String path = BackupHelper.exportBackup(backupPath, activity, dbHelper);
                    sender.queueFile(path);

                    connection.reset();
                    setState((byte) 3);
                }
                break;

            // sending the backup
            case 3:
                dialog.setMode(3, false);

                if (remoteState == 2) {
                    sender.startSending();

                    // Busy-waits until the sender finishes or cancelSending clears sending.
                    while (!sender.isIdle()) {
                        /**/ }

                    setState((byte) 4);
                }
                break;

            // database update
            case 4: {
                // Switches back to the spinner only when coming from another mode, so repeated
                // passes do not reload the layout.
                if (dialog.getMode() != 2) {
                    dialog.setMode(2, true);
                }

                if (remoteState == 2) {
                    dialog.setTitle(activity.getString(R.string.text_databaseUpdateWaitResult));
                } else {
                    // Calling setState(4) again restarts the state timer at the start of the
                    // import.
                    setState((byte) 4);
                    dialog.setTitle(activity.getString(R.string.text_databaseUpdate));

                    // filePath must already hold the received backup through setFilePath. The file
                    // is deleted whether or not the import succeeds.
                    boolean success = BackupHelper.importBackup(true, BackupHelper.MODE_DECRYPT, filePath, activity, dbHelper);
                    try {
                        new File(filePath).delete();
                    } catch (Exception e) {
                        // ignored
                    }

                    connection.reset();

                    // On failure the title shows the error and the machine returns to idle without
                    // sending type 9.
                    if (success == false) {
                        dialog.setTitle(activity.getString(R.string.text_UpdateFailedEx));
                        setState((byte) 0);
                        break;
                    }

                    // Type 9 reports a successful import to the peer and moves this side on to
                    // photos.
                    confirmPacket = new byte[9];
                    PacketUtil.writeType((byte) 9, confirmPacket);
                    PacketUtil.writeLong(0, confirmPacket);
                    connection.write(confirmPacket);
                    setState((byte) 5);
                }
                break;
            }

            // photos
            case 5: {
                if (dialog.getMode() != 3) {
                    dialog.setMode(3, false);
                }

                if (remoteState == 2) {
                    dialog.setTitle(activity.getString(R.string.text_sendingPhotos));

                    FileTransfer f = new FileTransfer();
                    photoPaths = f.listFiles(null);

                    confirmPacket = new byte[9];

                    // Type 10 carries the photo count. Each photo then goes through the sender one
                    // at a time, with cancelRequested checked between files.
                    if (photoPaths.size() > 0) {
                        PacketUtil.writeType((byte) 10, confirmPacket);
                        PacketUtil.writeLong(photoPaths.size(), confirmPacket);
                        connection.write(confirmPacket);

                        for (String path : photoPaths) {
                            if (cancelRequested)
                                break;
                            sender.queueFile(path);
                            sender.startSending();

                            while (!sender.isIdle()) {
                                /**/ }
                        }
                    }

                    // A cancel during the photo loop skips the type 11 packet and the shutdown
                    // below.
                    if (cancelRequested)
                        break;

                    // send done
                    PacketUtil.writeType((byte) 11, confirmPacket);
                    // The same 9-byte array is reused here, because writeType and writeLong
                    // overwrite every byte of it.
                    PacketUtil.writeLong(0, confirmPacket);
                    connection.write(confirmPacket);
                    if (dialog != null)
                        dialog.dismissDialog();

                    setState((byte) 0);
                    // The activity finishes with RESULT_OK one second later on the handler's
                    // thread, after the dismissal has been posted.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent data = new Intent();
                            activity.setResult(Activity.RESULT_OK, data);
                            activity.finish();

                        }
                    }, 1000);


                } else {
                    dialog.setTitle(activity.getString(R.string.text_updatingPhotos));
                    // The receiving side spins here until its state leaves 5 or a cancel arrives.
                    // state is volatile, so changes from other threads are seen.
                    while (1 == 1) {
                        if ((state != 5) || cancelRequested)
                            break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void run() {
        // Interrupts are ignored, so only destroy stops this loop.
        while (destroyed == false) {
            runStep();

            try {
                sleep(50);
            } catch (InterruptedException e) {
                // ignored
            }
        }

        // Setting finished ends the sender's outer spin loop.
        sender.finished = true;
        try {
            sender.interrupt();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Streams one queued file, header first and then chunks. Flow control comes from acknowledge
     * and pause, which are called from outside.
     */
    class SenderThread extends Thread {
        FileTransfer transfer = null;
        volatile boolean finished = false;
        volatile boolean sending;
        volatile String  filePath = null;

        public SenderThread() {
            transfer = new FileTransfer();
            sending = false;
        }

        public void startSending() {
            sending = true;
        }

        /**
         * Queuing clears any stale acknowledgement, so it cannot be taken as a reply to the new
         * header.
         */
        public void queueFile(String path) {
            filePath = path;
            clearAcknowledge();
        }

        /**
         * Clearing both fields makes the run loop leave its wait and chunk loops and report idle.
         */
        public void cancelSending() {
            filePath = null;
            sending = false;
        }

        public boolean isIdle() {
            return !sending;
        }

        @Override
        public void run() {
            byte[] buffer;
            while (finished == false) {
                if (sending == false)
                    continue;

                if (filePath == null)
                    continue;

                transfer.openForRead(filePath);
                buffer = transfer.buildHeader();

                clearPaused();
                // The header packet (type 5) announces the file size and name.
                connection.write(buffer);

                // wait until the header is acknowledged or the write completes
                while (isAcknowledged() == false) {
                    // An acknowledgement of the header skips the data entirely, while a pause is
                    // taken as the go-ahead to stream the chunks.
                    if (isPaused() == true)
                        break;

                    if (sending == false)
                        break;
                }

                if (isAcknowledged() == true) {
                    clearAcknowledge();
                } else {
                    for (int i = 0; ; i++) {
                        buffer = transfer.readChunk();

                        if (buffer != null) {
                            clearPaused();
                            connection.write(buffer);

                            // Each chunk is written with paused cleared, then the loop waits for
                            // the next pause before reading again. At most one chunk is therefore
                            // in flight.
                            while (isPaused() == false) {
                                if (sending == false)
                                    break;
                            }

                            // Example: after 950 of 2000 bytes, 950 * 100 / 2000 gives 47.
                            // readChunk returns data only after a successful open, which refuses
                            // empty files, so getSize is not 0 here.
                            int percent = (int) (transfer.getPosition() * 100 / transfer.getSize());

                            dialog.setProgress(percent);
                        }

                        if (sending == false)
                            break;

                        if (filePath == null)
                            break;

                        if (buffer == null)
                            break;

                        if (i >= Integer.MAX_VALUE) {
                            break;
                        }
                    }
                }

                // Clearing filePath and sending marks the sender idle, which releases runStep's
                // busy-wait.
                filePath = null;
                sending = false;
            }
        }
    }

}
