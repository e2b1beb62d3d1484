/*
 * An IntentService version of the alert: intents are handled one at a time on the service's worker
 * thread, which on Android O and later first enters the foreground with a silent notification.
 * "BW" only schedules an exact alarm one second ahead that broadcasts "BW" to ReminderReceiver.
 * "BB" schedules that alarm, writes "alen" true and starts a thread that holds a wake lock and
 * calls playAlert once per alert period until "alen" reads false. "BE" writes "alen" false and
 * waits up to 30 seconds for that thread before interrupting it.
 */
package gmin.app.reservations.ts.free.rmd;

import android.Manifest;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;

public class RmdAudioService extends IntentService {
    /**
     * Non-null while a tone is being set up or is playing; playAlert skips a new tone until the
     * completion listener clears it.
     */
    volatile MediaPlayer mediaPlayer = null;
    static int savedVolume = -1;
    Thread alertThread;
    /**
     * Static counter incremented before each alarm, so the first alarm uses 2. It is both the
     * request code and the intent's data URI, which keeps each scheduled pending intent distinct.
     */
    static int requestCode = 1;
    /**
     * Set by each alert thread when it starts and released by that thread when its loop ends.
     */
    private static PowerManager.WakeLock wakeLock;

    public RmdAudioService() {
        super("RmdAudioService");
    }

    /**
     * Schedules one exact, idle-allowed alarm 1000 ms from now, unless "alen" is false. Here an
     * unset flag counts as true, while the alert loop treats an unset flag as false.
     */
    private void scheduleNextAlarm(Context context) {
        SharedPreferences prefs = this.getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        boolean alertEnabled = prefs.getBoolean("alen", true);
        if (!alertEnabled)
            return;
        int timeToWaitMs = 1000;
        long timeNow = System.currentTimeMillis();
        Intent intent = new Intent(context, ReminderReceiver.class);
        intent.setAction("BW");
        requestCode++;
        // The counter in the data URI makes each intent differ under intent filter equality, not
        // only by request code.
        Uri dat = Uri.parse("myalarms://" + requestCode);
        intent.setData(dat);
        PendingIntent theCurAlarmPentInt = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // Type 0 is AlarmManager.RTC_WAKEUP, a wall-clock alarm that wakes the device. Example:
        // called at time T, it fires at T + 1000.
        AlarmManagerCompat.setExactAndAllowWhileIdle(am, 0, timeNow + timeToWaitMs, theCurAlarmPentInt);
    }

    /**
     * commit writes synchronously, so the alert thread sees the new value on its next read.
     */
    private void setAlertEnabled(boolean enable) {
        SharedPreferences prefs = this.getSharedPreferences(this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (enable) {
            prefsEditor.putBoolean("alen", true);
        } else {
            prefsEditor.putBoolean("alen", false);
        }
        prefsEditor.commit();
    }

    private void playAlert() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE: //vibrate
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                if (v == null)
                    return;
                if (v.hasVibrator()) {
                    try {
                        v.vibrate(350);
                    } catch (Exception ex) {
                    }
                }
                break;
            case AudioManager.RINGER_MODE_SILENT: //silence
                return;
            case AudioManager.RINGER_MODE_NORMAL: //normal
            default:
                // While a tone is still playing, this pulse is skipped rather than restarted.
                if (mediaPlayer != null)
                    return;
                ContentValues configValues = SettingsStore.readConfigValues(this.getApplicationContext());
                String toneUriStr = configValues.getAsString(this.getApplicationContext().getString(R.string.appCfg_rmdToneUriStr));
                if (toneUriStr == null || toneUriStr.trim().length() == 0)
                    return;
                int volume = configValues.getAsInteger(this.getApplicationContext().getString(R.string.appCfg_rmdVolume)).intValue();
                Uri toneUri = Uri.parse(toneUriStr);
                // Reset before the read so that, if reading the volume fails, a stale value is not
                // restored.
                savedVolume = -1;
                mediaPlayer = new MediaPlayer();
                try {
                    audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: with the music stream at 3 and a configured volume of 12, the tone
                    // plays at 12 and the stream returns to 3 on completion.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setDataSource(getApplicationContext(), toneUri);
                    // restores the previous volume once the tone has played
                    MediaPlayer.OnCompletionListener changeVol = new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (savedVolume != -1) {
                                AudioManager audioManager = (AudioManager) RmdAudioService.this.getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            }
                            // Releases the player held in the field and clears it so the next
                            // pulse can create a new one.
                            mediaPlayer.reset();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                    };
                    mediaPlayer.setOnCompletionListener(changeVol);
                    // prepare loads the tone synchronously on the alert thread before start.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception ex) {
                    // On any setup failure the volume is put back if it was read, and the player
                    // is released and cleared for the next pulse.
                    if (savedVolume != -1) {
                        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                break;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The app name serves as both the channel id and the notification title.
        final String NOTIFICATION_CHANNEL_NAME = getString(R.string.app_name);
        String action = intent.getAction();
        // from Android O on the service has to run in the foreground
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel name is the app name, a hyphen, and the Remind text with its colons
            // removed.
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL_NAME, NOTIFICATION_CHANNEL_NAME + "-" + this.getString(R.string.text_Remind).replace(":", ""), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(false);
            // A null channel sound keeps the notification silent; any audible alert comes only
            // from playAlert.
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this.getApplicationContext());
            notificationManager.createNotificationChannel(notificationChannel);

            Notification notification =
                    new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_NAME)
                            .setContentTitle((CharSequence) NOTIFICATION_CHANNEL_NAME)
                            .setSmallIcon(R.drawable.ic_stbar_bgtask_empty)
                            .setSound(null, AudioManager.STREAM_NOTIFICATION)
                            .setPriority(1)
                            .setFullScreenIntent(null, true)
                            .setAutoCancel(true)
                            .setContentText(NOTIFICATION_CHANNEL_NAME + "-" + this.getString(R.string.text_Remind).replace(":", ""))
                            .build();

            // Every intent uses id 100, so the same foreground notification is reused.
            startForeground(100, notification);
        }

        // Actions other than these three do nothing beyond the foreground notification.
        if (action.equals("BW")) {
            scheduleNextAlarm(this.getApplicationContext());
        } else if (action.equals("BB")) {
            // The alarm is scheduled before the flag is set, so it is skipped only when "alen" is
            // already false.
            scheduleNextAlarm(this.getApplicationContext());
            setAlertEnabled(true);

            // Kept in the field so a later "BE" intent can wait on and interrupt it; each "BB"
            // starts a new thread and replaces the reference.
            alertThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    // Without the WAKE_LOCK permission on API 23 or later, the thread returns
                    // before playing anything.
                    if (android.os.Build.VERSION.SDK_INT >= 23 && RmdAudioService.this.checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED)
                        return;
                    PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    // A fresh lock is created for each thread and replaces the static field.
                    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ts:lt:AL7A43k93aU");
                    if (wakeLock != null) {
                        try {
                            wakeLock.acquire();
                        } catch (Exception ex) {
                        }
                    }
                    // The alert period is stored as a string of milliseconds and must parse as a
                    // long.
                    long timeToWait = Long.parseLong(SettingsStore.getConfigValue(RmdAudioService.this.getApplicationContext(), RmdAudioService.this.getApplicationContext().getString(R.string.appCfg_alertPeriodMs)));
                    SharedPreferences prefs = getSharedPreferences(RmdAudioService.this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    boolean alertEnabled = prefs.getBoolean("alen", false);
                    // repeat the alert until it is switched off in the preferences
                    while (alertEnabled) {
                        playAlert();
                        long timeNow = System.currentTimeMillis();
                        // This loop rereads the flag repeatedly instead of sleeping, so switching
                        // the alert off is seen almost at once. Example: with a 4000 ms period it
                        // pulses, polls for 4000 ms, then pulses again.
                        while (alertEnabled && System.currentTimeMillis() < (timeNow + timeToWait)) {
                            alertEnabled = prefs.getBoolean("alen", false);
                        }
                    }
                    // Runs once the loop ends; an exception from release is ignored.
                    if (wakeLock != null) {
                        try {
                            wakeLock.release();
                        } catch (Exception ex) {
                        }
                    }
                }
            });
            alertThread.start();
        } else if (action.equals("BE")) {
            // Writing false ends the alert thread's loop on its next read of the flag.
            setAlertEnabled(false);
            if (alertThread != null) {
                //wait up to 30 sec for the alert thread to finish
                long timeNow = System.currentTimeMillis();
                // Spins on the worker thread for up to 30000 ms until the alert thread ends; later
                // intents queue behind this one while it waits.
                while (alertThread.isAlive() && System.currentTimeMillis() < (timeNow + 30000)) {
                }
                alertThread.interrupt();
            }
        }
    }
}
