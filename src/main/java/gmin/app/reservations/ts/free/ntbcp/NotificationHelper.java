/*
 * Posts one notification that uses bdy as its title, shows no sound or badge, and opens
 * CsAppStartActivity when tapped. On API 26 and up it first creates or updates the channel with id
 * nchID, which is named after the app.
 */
package gmin.app.reservations.ts.free.ntbcp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.servant.free.CsAppStartActivity;
import gmin.app.reservations.servant.free.R;

public class NotificationHelper {

  public static void showNotification( Context context
          , final String ttl, final String bdy, final String nchID, int notifID) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // The channel's visible name is the app name rather than nchID. Registering an id that
          // already exists keeps that channel's settings and only updates its name.
          NotificationChannel mChannel = new NotificationChannel(nchID
                  , context.getString( R.string.app_name)
                  , NotificationManager.IMPORTANCE_DEFAULT);
          mChannel.setShowBadge(false);
          mChannel.setSound(null, new AudioAttributes.Builder()
                  .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                  .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                  .build());

          NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
          notificationManager.createNotificationChannel(mChannel);

      }
      NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

      Intent goToIntent = new Intent(context, CsAppStartActivity.class);
      goToIntent.putExtra( "tt", "cxxxx");
      String ppp = new String( bdy);
      goToIntent.putExtra( "bd", ppp);
      // With request code 0 and FLAG_UPDATE_CURRENT, every call reuses the same pending intent and
      // replaces its extras. A tap on an older notification therefore delivers the newest "bd"
      // text.
      PendingIntent pi = PendingIntent.getActivity(context, 0, goToIntent,  PendingIntent.FLAG_UPDATE_CURRENT);

      NotificationCompat.Builder notif = new NotificationCompat.Builder( context, nchID)
              .setSmallIcon(R.drawable.ic_cloud_bcp_stbar)
              .setContentTitle((CharSequence) bdy).setPriority(Notification.PRIORITY_MIN)
              .setContentIntent(pi).setDeleteIntent((PendingIntent)null)
              .setSound(null, AudioManager.STREAM_NOTIFICATION).setAutoCancel(true);

      // Posting again with the same notifID replaces the notification already shown under that id.
      notificationManagerCompat.notify( notifID, notif.build());

  }
}
