/*
 * Runs as a foreground service that waits for a network connection and then queues the pending
 * web-calendar sync jobs. onStartCommand shows a low-importance foreground notification and posts
 * the intent's action to a MonitorHandler on a private HandlerThread. For a
 * "ConnMonitorSrvc:start" action on API 24+, the handler registers one default-network callback.
 * When a network becomes available, that callback enqueues "GDC" and/or "GDG" on SrvcWebCal
 * according to WebCalSyncState, unregisters itself and stops the service. A "ConnMonitorSrvc:stop"
 * action, or onDestroy, runs shutdown, which undoes everything; networkCallback is the state
 * shared between those paths.
 */
package gmin.app.reservations.servant.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.lib.modcsappcommon.WakeLockHelper;
import gmin.app.reservations.ts.free.webcal.SrvcWebCal;

public class ConnMonitorSrvc extends Service
{
private final String tag="XXX_ConnMonSrvc";

/**
 * The same id is used for notify, startForeground and as the request code of the cancel
 * PendingIntent, so the notification posted is the one the service runs in the foreground with.
 */
private final int notificationId=1;
private Looper looper;
private MonitorHandler handler;

private boolean stopping=false;

/**
 * Non-null from registration until shutdown clears it; this is what stops a repeated start message
 * from registering a second callback.
 */
ConnectivityManager.NetworkCallback networkCallback=null;


private PowerManager.WakeLock wakeLock=null;


/**
 * Bound to the HandlerThread's looper, so start and stop messages are handled one at a time and
 * off the main thread.
 */
private final class MonitorHandler extends Handler
{
    public MonitorHandler(Looper looper) { super(looper); }

    @Override
    public void handleMessage(Message msg) {
        int startId;


        startId = msg.arg1;
        String action=(String)msg.obj;

        // An action that matches neither string is ignored, and the notification shown in
        // onStartCommand stays up.
        if(action.equals("ConnMonitorSrvc:start"))
        {
            // registerDefaultNetworkCallback needs API 24, so on older systems a start message
            // does nothing.
            if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.N) {
                if(networkCallback==null)
                {
                    networkCallback=new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);

                            // The two checks are independent, so a single connection can queue
                            // both jobs, one job or neither.
                            if (WebCalSyncState.isCoDataPending(getApplicationContext())) {
                                SrvcWebCal.enqueue(getApplicationContext(), "GDC");
                            }

                            if (WebCalSyncState.isGridDataPending(getApplicationContext())) {
                                SrvcWebCal.enqueue(getApplicationContext(), "GDG");
                            }

                            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                            // The callback is one-shot: it unregisters itself so later network
                            // changes queue nothing more. stopSelf then leads to onDestroy and
                            // shutdown, whose own unregister attempt is wrapped in a try for this
                            // reason.
                            cm.unregisterNetworkCallback(networkCallback);

                            stopSelf();
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                        }
                    };

                    ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    // If a default network already exists, the system reports it to onAvailable
                    // promptly, so the service can end almost as soon as it starts.
                    cm.registerDefaultNetworkCallback(networkCallback);
                }
            }
        }
        else if(action.equals("ConnMonitorSrvc:stop"))
        {
            ConnMonitorSrvc.this.shutdown();
            return;
        }
    } // MonitorHandler.handleMessage
} // class MonitorHandler


/**
 * This can run twice, first from a stop message and then from onDestroy after stopSelf. Each step
 * tolerates repetition: the channel delete and the unregister are in try blocks, the wake lock and
 * callback are nulled, and quitting an already-quit looper has no effect.
 */
private void shutdown()
{
    stopForeground(true);
    stopping=true;

    try
    {
        NotificationManagerCompat notifyMgr= NotificationManagerCompat.from(getApplicationContext());
        notifyMgr.deleteNotificationChannel("Web-Calendar");
    }
    catch(Exception lox)
    { }

    releaseWakeLock(getApplicationContext());

    if(networkCallback!=null && Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
    {
        try
        {
            ConnectivityManager cm=(ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        }
        catch(Exception ucx)
        { }
        networkCallback=null;
    }


    // Quitting ends the HandlerThread; the handler will not process any message sent after this
    // point.
    if(looper!=null)
        looper.quit();

    stopSelf();
}


/**
 * Show notification while this service is running.
 */
private void showForegroundNotification(Context context)
{
    NotificationManagerCompat notifyMgr;


    // Notification channels exist only from API 26. Recreating a channel with the same id on each
    // start only updates the existing channel.
    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
        NotificationChannel channel=new NotificationChannel("Web-Calendar", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
            channel.setAllowBubbles(false);

        // no sound on this channel
        channel.setSound(null, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());

        // Register the pre-defined channel.
        notifyMgr=NotificationManagerCompat.from(context);
        notifyMgr.createNotificationChannel(channel);
    }


    notifyMgr=NotificationManagerCompat.from(context);

    // An intent to stop this service via the broadcast receiver.
    Intent stop_intent=new Intent(context, NotyficationReceiver.class);
    // This matches the stop action that MonitorHandler handles, but the broadcast goes to
    // NotyficationReceiver.
    stop_intent.setAction("ConnMonitorSrvc:stop");

    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so only the
    // newest one is valid.
    PendingIntent stop_pintent=PendingIntent.getBroadcast(context.getApplicationContext(),
                                       notificationId,
                                       stop_intent,
                                       PendingIntent.FLAG_CANCEL_CURRENT);


    NotificationCompat.Builder b=new NotificationCompat.Builder(context, "Web-Calendar")
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_ico))
            .setSmallIcon(R.drawable.stbar_webcalerr_blink)
            .addAction(new NotificationCompat.Action(R.drawable.ic_delete,getString(R.string.text_cancel),stop_pintent))
            .setContentTitle((CharSequence) context.getString(R.string.text_WebCalNotUpToDate))
            .setContentIntent(stop_pintent)
            .setSound(null,AudioManager.STREAM_NOTIFICATION); // no sound on this notification

    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) b.setChannelId("Web-Calendar");

    Notification notification=b.build();

    notifyMgr.notify(notificationId, notification);

    try
    {
        // A failed startForeground is only logged; the service keeps running without foreground
        // status.
        startForeground(notificationId, notification);
    }
    catch(Exception xct)
    { xct.printStackTrace(); }
} // showForegroundNotification


/**
 * Release wake lock.
 */
public void releaseWakeLock(Context context)
{
    // Release happens only while the lock is held. Nulling it afterwards turns a second call into
    // a no-op.
    if(wakeLock!=null && wakeLock.isHeld())
    {
        new WakeLockHelper().release(context,wakeLock);

        wakeLock=null;
    }
} // releaseWakeLock


@Override
public IBinder onBind(Intent intent) { return null; }


@Override
public void onCreate()
{
    // The thread is created in onCreate so that the handler exists before the first onStartCommand
    // posts to it.
    HandlerThread thread=new HandlerThread("ServiceStartArguments",5);
    thread.start();

    this.looper=thread.getLooper();
    this.handler=new MonitorHandler(this.looper);
} // onCreate


@Override
public void onDestroy()
{
    shutdown();
} // onDestroy


@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    Message    msg;


    // An intent with no action is ignored. START_NOT_STICKY also means the system does not
    // recreate the service with a null intent after killing it.
    if(intent==null || intent.getAction()==null)
    { return Service.START_NOT_STICKY; }

    // This runs for every start, including stop starts. For a stop, the notification is shown and
    // then removed by shutdown once the message is handled.
    showForegroundNotification(this.getApplicationContext());

    // The message carries the action of this start in obj, so a newer start does not change
    // what an earlier message handles.
    msg=handler.obtainMessage();
    msg.obj=intent.getAction();
    handler.sendMessage(msg);

    return(Service.START_NOT_STICKY);
} // onStartCommand
} // class ConnMonitorSrvc
