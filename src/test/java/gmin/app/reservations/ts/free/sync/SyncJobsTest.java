package gmin.app.reservations.ts.free.sync;

import static org.junit.Assert.*;
import static gmin.app.reservations.servant.free.TestSupport.await;
import static gmin.app.reservations.servant.free.TestSupport.field;
import static gmin.app.reservations.servant.free.TestSupport.idle;
import static gmin.app.reservations.servant.free.TestSupport.openSettings;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.UUID;

import gmin.app.reservations.servant.free.AppConfigActivity;
import gmin.app.reservations.servant.free.AppStarter;
import gmin.app.reservations.servant.free.BackupHelper;
import gmin.app.reservations.servant.free.CsAppMl23Activity;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.ReservationDb;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.TestSupport;
import gmin.app.reservations.servant.free.UserRepository;

/**
 * Bluetooth mirror sync between this phone and a peer phone running the same app. Robolectric's Bluetooth shadows
 * carry the bytes: the peer reads what this phone writes on its outgoing socket and writes on the socket it opened to
 * this phone's server socket. The manager keeps its connection threads in static fields, so a second instance cannot
 * play the peer in one process: the test speaks the peer's packets, made with the app's own PacketUtil and FileTransfer.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
    private static final UUID SPP = UUID.nameUUIDFromBytes("0123456789012345".getBytes());

    private CsAppMl23Activity main;
    private BluetoothAdapter adapter;
    private BluetoothDevice peer;
    private ActivityController<BTmainActivity> btController;
    private ShadowActivity.PermissionsRequest answered;
    private InputStream appIn;
    /** What this phone writes to the peer, and what the peer writes to it. */
    private InputStream fromApp;
    private OutputStream toApp;

    @Before
    public void start() {
        main = AppStarter.start().get();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK); // granted at install
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        peer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(peer).setName("Peer phone");
    }

    /** The user leaves the sync screen; the system stops it, which ends its sync threads. */
    @After
    public void leave() {
        if (btController != null) {
            btController.pause().stop().destroy();
        }
    }

    @Test
    public void requestedMirrorImportsThePeersEncryptedBackup() throws Exception {
        File peerBackup = peerBackupWithCustomer("Olga", "");
        assertEquals(0, customersNamed("Olga"));
        long before = System.currentTimeMillis();

        BTmainActivity bt = requestMirror();
        // The peer's user accepts; its app sends the backup: a header, then chunks, each acknowledged.
        sendBackup(peerBackup);
        // This phone imports it and reports success; the peer says done.
        assertEquals(9, readPacket(fromApp)[0]);
        send(toApp, packet(11, 0));
        await(bt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
        assertEquals(1, customersNamed("Olga"));
        assertTrue(Long.parseLong(config(R.string.app_cfg_param_lastSyncTs)) >= before);
        assertFalse(new File(bt.connection.protocolThread.backupPath, "tmpFile.snc").exists());
    }

    @Test
    public void acceptedMirrorRequestSendsThisPhonesEncryptedBackup() throws Exception {
        BTmainActivity bt = openSync();
        bt.findViewById(R.id.connect_btn).performClick();
        allowPermissions(bt);
        // The peer connects to this phone, which connects back to it.
        toApp = peerConnectsBack();
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        await(() -> field(staticField("connectThread"), "connectedThread") != null);
        fromApp = outgoingSocket().getOutputStreamSink();

        send(toApp, packet(2, 81139050L));
        await(() -> latestDialog(R.id.ok_btn) != null);
        latestDialog(R.id.ok_btn).findViewById(R.id.ok_btn).performClick(); // accept the data export
        assertEquals(3, readPacket(fromApp)[0]);
        byte[] header = readPacket(fromApp);
        assertEquals(5, header[0]);
        String name = BackupHelper.decodeBase64(new String(header, 9, header.length - 9));
        File received = new File(Files.createTempDirectory("peer").toFile(), "tmpFile.snc");
        FileTransfer file = new FileTransfer();
        assertEquals(1, file.openForWrite(received.getPath(), PacketUtil.readLong(header)));
        send(toApp, packet(7, 0));
        for (int done = 0; done != 5; ) {
            byte[] chunk = readPacket(fromApp);
            assertEquals(6, chunk[0]);
            done = file.writeChunk(chunk, chunk.length);
            send(toApp, packet(7, 0));
        }
        // What arrived is the backup this phone wrote, encrypted, and the peer's app imports it.
        File exported = new File(bt.connection.protocolThread.backupPath, name);
        assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(received.toPath()));
        assertFalse(new String(Files.readAllBytes(received.toPath())).startsWith(BackupHelper.encodeBase64("tsflb")));
        ReservationDb db = new ReservationDb(main);
        assertTrue(BackupHelper.importBackup(true, BackupHelper.MODE_DECRYPT, received.getPath(), main, db));
        db.close();
        // A real import outlasts this phone's step to "waiting for the result"; the test waits for that title.
        await(() -> bt.getString(R.string.text_databaseUpdateWaitResult).equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        send(toApp, packet(9, 0)); // the peer's import succeeded
        assertEquals(11, readPacket(fromApp)[0]);
        assertEquals(1, readPacket(fromApp)[0]);
        await(bt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
    }

    @Test
    public void backupUnderAnotherPasswordIsRefusedAndLeavesTheDatabaseAlone() throws Exception {
        File peerBackup = peerBackupWithCustomer("Olga", "other-password");
        int customers = customersNamed(null);
        BTmainActivity bt = requestMirror();

        sendBackup(peerBackup);
        await(() -> bt.connection.protocolThread.getSyncState() == 0);
        idle();
        assertEquals(bt.getString(R.string.text_UpdateFailedEx), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(0, available(fromApp)); // no success report to the peer
        assertFalse(bt.isFinishing());
        assertEquals(customers, customersNamed(null));
        assertEquals(0, customersNamed("Olga"));
    }

    @Test
    public void peerCancellingMidTransferEndsTheSyncOnBothSides() throws Exception {
        File peerBackup = peerBackupWithCustomer("Olga", "");
        BTmainActivity bt = requestMirror();
        send(toApp, packet(3, 0));
        await(() -> latestDialog(R.id.progressCircleLL) != null && latestDialog(R.id.progressCircleLL).isShowing());
        FileTransfer file = new FileTransfer();
        file.openForRead(peerBackup.getPath());
        send(toApp, file.buildHeader());
        assertEquals(7, readPacket(fromApp)[0]);
        send(toApp, file.readChunk());
        assertEquals(7, readPacket(fromApp)[0]);

        send(toApp, packet(1, 0)); // the peer's user cancels
        assertEquals(1, readPacket(fromApp)[0]); // this phone says it stopped too
        await(() -> !latestDialog(R.id.progressCircleLL).isShowing());
        assertEquals(0, bt.connection.protocolThread.getSyncState());
        assertEquals(0, customersNamed("Olga"));
    }

    /** A mirror request that first had to ask for the contacts permissions is sent once they are allowed. */
    @Test
    public void mirrorRequestWaitingForContactsPermissionIsSentOnceAllowed() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BTmainActivity bt = openSync();
        connectToPeer(bt);
        fromApp = outgoingSocket().getOutputStreamSink();
        toApp = peerConnectsBack();
        shadowOf(main.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        bt.findViewById(R.id.req_mirror_btn).performClick();
        assertEquals(0, available(fromApp));
        allowPermissions(bt);
        assertNotNull(answered);
        assertEquals(2, readPacket(fromApp)[0]);
    }

    @Test
    public void phoneWithoutBluetoothSaysSoOnConnect() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BTmainActivity bt = openSync();
        bt.findViewById(R.id.connect_btn).performClick();
        allowPermissions(bt);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals(bt.getString(R.string.text_BluetoothInitFailedEx), ((TextView) message.findViewById(R.id.alert_text1)).getText().toString());
        assertNull(bt.connection);
        assertFalse(bt.isFinishing());
    }

    /**
     * The peer's database: this one plus a customer only the peer has; the peer's app writes its encrypted backup
     * (under the peer's backup password, "" for the default key). This phone then goes back to its own data.
     */
    private File peerBackupWithCustomer(String surname, String password) throws IOException {
        ReservationDb db = new ReservationDb(main);
        ContentValues values = new ContentValues();
        values.put(main.getString(R.string.tc_user_group_id), 1);
        values.put(main.getString(R.string.tc_user_phonebook_id), -1);
        values.put(main.getString(R.string.tc_user_name), "Peer");
        values.put(main.getString(R.string.tc_user_surname), surname);
        values.put(main.getString(R.string.tc_user_tel_no), "+48500500500");
        values.put(main.getString(R.string.tc_user_email), "");
        values.put(main.getString(R.string.tc_user_note), "");
        long id = UserRepository.insertUser(values, main, db);
        String passKey = main.getString(R.string.appBackupPass_shPrefName);
        main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).edit().putString(passKey, password).commit();
        File backup = new File(BackupHelper.exportBackup(Files.createTempDirectory("peer").toString(), main, db));
        main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).edit().putString(passKey, "").commit();
        db.getWritableDatabase().delete(main.getString(R.string.db_tbl_user), "_id = ?", new String[]{"" + id});
        db.close();
        return backup;
    }

    /** The peer's side of a transfer: the type-3 acceptance, the file header, then every chunk, each acknowledged. */
    private void sendBackup(File backup) throws IOException {
        send(toApp, packet(3, 0));
        FileTransfer file = new FileTransfer();
        assertEquals(1, file.openForRead(backup.getPath()));
        send(toApp, file.buildHeader());
        assertEquals(7, readPacket(fromApp)[0]);
        for (byte[] chunk = file.readChunk(); chunk != null; chunk = file.readChunk()) {
            send(toApp, chunk);
            assertEquals(7, readPacket(fromApp)[0]);
        }
    }

    private String config(int key) {
        return SettingsStore.getConfigValue(main, main.getString(key));
    }

    private int customersNamed(String surname) {
        ReservationDb db = new ReservationDb(main);
        String col = main.getString(R.string.tc_user_surname);
        try (Cursor c = db.getReadableDatabase().query(main.getString(R.string.db_tbl_user), null,
                surname == null ? null : col + " = ?", surname == null ? null : new String[]{surname}, null, null, null)) {
            return c.getCount();
        } finally {
            db.close();
        }
    }

    /** Main menu, settings, the sync button. */
    private BTmainActivity openSync() {
        AppConfigActivity settings = openSettings(main);
        settings.findViewById(R.id.sync_btn).performClick();
        Intent syncIntent = shadowOf(settings).getNextStartedActivity();
        assertEquals(BTmainActivity.class.getName(), syncIntent.getComponent().getClassName());
        btController = Robolectric.buildActivity(BTmainActivity.class, syncIntent).setup();
        idle();
        return btController.get();
    }

    /** Sync screen, connect to the peer, which connects back, and ask it for its data (the type-2 request). */
    private BTmainActivity requestMirror() throws IOException {
        BTmainActivity bt = openSync();
        connectToPeer(bt);
        assertEquals("Peer phone", ((Button) bt.findViewById(R.id.connect_btn)).getText().toString());
        fromApp = outgoingSocket().getOutputStreamSink();
        toApp = peerConnectsBack();
        bt.findViewById(R.id.req_mirror_btn).performClick();
        allowPermissions(bt);
        byte[] request = readPacket(fromApp);
        assertEquals(2, request[0]);
        assertEquals(81139050L, PacketUtil.readLong(request));
        return bt;
    }

    /** Connect: permissions, scan, the found peer in the device list, then the RFCOMM connection. */
    private void connectToPeer(BTmainActivity bt) {
        bt.findViewById(R.id.connect_btn).performClick();
        allowPermissions(bt);
        assertTrue(adapter.isDiscovering());
        bt.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, peer));
        bt.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.srvc_select_vlayout);
        assertEquals("Peer phone", ((Button) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        // The outgoing connection is up once its reading thread runs.
        await(() -> field(staticField("connectThread"), "connectedThread") != null);
        idle();
    }

    /** This phone's outgoing RFCOMM socket (Robolectric hands every device the same one). */
    private org.robolectric.shadows.ShadowBluetoothSocket outgoingSocket() throws IOException {
        return shadowOf(peer.createRfcommSocketToServiceRecord(SPP));
    }

    /** The peer's app opens its own connection to this phone's server socket; it writes through it. */
    private OutputStream peerConnectsBack() {
        BluetoothServerSocket server = (BluetoothServerSocket) field(staticField("acceptThread"), "serverSocket");
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer);
        try {
            appIn = socket.getInputStream();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return shadowOf(socket).getInputStreamFeeder();
    }

    private static Dialog latestDialog(int withViewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.findViewById(withViewId) != null ? d : null;
    }

    private static Object staticField(String name) {
        return field(BluetoothSyncManager.class, null, name);
    }

    private static byte[] packet(int type, long value) {
        byte[] p = new byte[9];
        PacketUtil.writeType((byte) type, p);
        PacketUtil.writeLong(value, p);
        return p;
    }

    /** Writes one packet and waits until the app has read it, so that each of its reads gets one packet. */
    private void send(OutputStream to, byte[] packet) throws IOException {
        to.write(packet);
        to.flush();
        await(() -> available(appIn) == 0);
    }

    /** One packet from the app: nine bytes, and for a file header or chunk its payload too (written at once). */
    private static byte[] readPacket(InputStream in) throws IOException {
        await(() -> available(in) >= 9);
        byte[] head = new byte[9];
        assertEquals(9, in.read(head));
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(head, 0, 9);
        if (head[0] == 5 || head[0] == 6) {
            byte[] rest = new byte[available(in)];
            assertEquals(rest.length, Math.max(0, in.read(rest, 0, rest.length)));
            packet.write(rest, 0, rest.length);
        }
        return packet.toByteArray();
    }

    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Answers the system's permission dialog, if the screen opened a new one, as a user who allows. */
    private void allowPermissions(Activity a) {
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        if (request == null || request == answered) {
            return;
        }
        answered = request;
        TestSupport.allowPermissions(a);
    }
}
