/*
 * Posts silent notifications on one channel named after the app. showNotification posts under an
 * id the caller chooses; a tap opens the start activity, and dismissing the notification sends a
 * broadcast to ReminderReceiver. showPurchaseNotification always uses id 127 and can open the
 * purchase activity, or start it at once. Both methods set up the channel on Android 8.0 and later
 * before building and posting. Both show the body text as the notification title.
 */
package gmin.app.reservations.servant.free;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.ts.free.rmd.ReminderReceiver;

public class NotificationHelper {


    /**
     * Shared by both methods and overwritten with the app name on every call; "?" holds only
     * before the first call.
     */
    private static String channelId = "?";

    public static void showNotification(Context context, String title, String body, int icoid, int notid) {
        // Posting again with the same id replaces the earlier notification with that id; different
        // ids stack.
        int NOTIFICATION = notid;
        channelId = context.getString(R.string.app_name);
        // Channels exist only from API 26 on. Creating a channel whose id already exists does not
        // change its importance or sound, so changes to these settings reach only devices where
        // the channel does not yet exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel2 = new NotificationChannel(channelId, context.getString(R.string.app_name), importance);
            mChannel2.setShowBadge(false);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mChannel2.setSound(null, aa); // no sound
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            nm.createNotificationChannel(mChannel2);
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);

        // The tap target carries the body under "bd" and a fixed value under "tt".
        Intent intt=new Intent(context, CsAppStartActivity.class);
        intt.putExtra("tt", "cxxxx");
        intt.putExtra("bd", new String(body));
        // Request code 0 means all these notifications share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces its extras with the new body.
        PendingIntent pendingIntentMsg = PendingIntent.getActivity(context, 0, intt, PendingIntent.FLAG_UPDATE_CURRENT);

        // Swiping the notification away sends a broadcast with action "BE" to ReminderReceiver.
        // Request code 0 with flags 0 gives every notification the same delete PendingIntent.
        Intent it2 = new Intent(context, ReminderReceiver.class);
        it2.setAction("BE");
        PendingIntent pdi2 = PendingIntent.getBroadcast(context.getApplicationContext(), 0, it2, 0);

        NotificationCompat.Builder mBuilder;
        // The body becomes the title. Priority 1 is NotificationCompat.PRIORITY_HIGH, which
        // matters on devices before 8.0 where channel importance does not apply. Auto-cancel
        // removes the notification when it is tapped.
        mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icoid)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle((CharSequence) body)
                .setPriority(1)
                .setFullScreenIntent(null, true)
                .setContentIntent(pendingIntentMsg)
                .setDeleteIntent(pdi2)
                .setSound(null, 5)
                .setAutoCancel(true);

        Notification notification = mBuilder.build();

        // If we've reached this point, we're either running on an older
        // version of Android (where we don't need to create a channel)
        // or we have already created the channel.
        // Issue the notification.
        nm.notify(NOTIFICATION, notification);
    }


    public static void showPurchaseNotification(Context context, String title, String body, int icoid, boolean getIntent, boolean autoProceed) {
        // The fixed id makes each purchase notification replace the one before it.
        int NOTIFICATION = 127;
        channelId = context.getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel2 = new NotificationChannel(channelId, context.getString(R.string.app_name), importance);
            mChannel2.setShowBadge(false);
            AudioAttributes aa = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            mChannel2.setSound(null, aa); // no sound
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);

            nm.createNotificationChannel(mChannel2);
        }
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);

        Intent intt=new Intent(context, PurchaseProdAct.class);
        intt.putExtra("tt", "cxxxx");
        intt.putExtra("bd", new String(body));
        // With flags 0, a matching PendingIntent that already exists is returned unchanged and
        // keeps the extras it was first created with.
        PendingIntent pendingIntentMsg = PendingIntent.getActivity(context, 0, intt, 0);

        NotificationCompat.Builder mBuilder;
        mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icoid)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_ico))
                .setContentTitle((CharSequence) body)
                .setOngoing(false)
                .setSound(null, 5)
                .setAutoCancel(true);

        // When getIntent is false no content intent is set, so tapping the notification opens
        // nothing.
        if(getIntent)
            mBuilder.setContentIntent(pendingIntentMsg);

        // autoProceed opens PurchaseProdAct at once and raises the priority.
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity. Without
        // autoProceed, the priority stays at 0, the default.
        if(autoProceed) {
            Intent intent1 = new Intent(context, PurchaseProdAct.class);
            intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
            mBuilder.setPriority(1);
            mBuilder.setFullScreenIntent(null, true);
        }
        else
            mBuilder.setPriority(0);

        Notification notification = mBuilder.build();

        // If we've reached this point, we're either running on an older
        // version of Android (where we don't need to create a channel)
        // or we have already created the channel.
        // Issue the notification.
        nm.notify(NOTIFICATION, notification);
    }

}
