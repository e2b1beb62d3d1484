/*
 * Plays a repeating reminder alert while the "alen" flag in the package-named shared preferences
 * is true. Each start command launches at most one alert thread. That thread holds a wake lock and
 * calls playAlert, then sleeps for the configured alert period and rereads the flag, releasing the
 * lock once the flag reads false. playAlert picks vibration, silence or a tone from the ringer
 * mode; a tone raises the music stream to the configured volume and puts it back when playback
 * completes or fails. The wake lock helpers are static, so other classes can release the same
 * lock.
 */
package gmin.app.reservations.ts.free.rmd;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;

import gmin.app.lib.modcsappcommon.WakeLockHelper;
import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;

public class AlarmAudioService extends Service {
    /**
     * Returned from onBind; LocalBinder declares no members, so a bound client gets no methods
     * through it.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Non-null while a tone player is being set up or is playing. It is volatile because the
     * completion callback that clears it may run on a thread other than the alert thread.
     */
    volatile MediaPlayer mediaPlayer = null;
    /**
     * Music stream volume read before a tone starts, or -1 when none was read; it is restored only
     * when not -1. Static, so every instance shares it.
     */
    static int savedVolume = -1;
    /**
     * The single repeating-alert thread; onStartCommand starts a new one only when this is null or
     * has finished.
     */
    Thread alertThread;
    /**
     * Static so acquireWakeLock and releaseWakeLock, called from other classes, act on the same
     * lock; null when no lock is held.
     */
    private static PowerManager.WakeLock wakeLock;

    public class LocalBinder extends Binder {
    }

    public static String getWakeLockTag() {
        return "ts:lt:ALS643k93aU";
    }

    /**
     * Acquires a new lock only when none is held, so repeated calls do not stack locks.
     */
    public static void acquireWakeLock(Context context) {
        if (wakeLock == null || !wakeLock.isHeld())
            wakeLock = (new WakeLockHelper()).acquire(context, getWakeLockTag());
    }

    /**
     * Does nothing when no lock is held; clearing the field afterwards makes the next acquire
     * create a fresh lock.
     */
    public static void releaseWakeLock(Context context) {
        if (wakeLock != null && wakeLock.isHeld()) {
            (new WakeLockHelper()).release(context, wakeLock);
            wakeLock = null;
        }
    }

    /**
     * Gives one alert pulse for the current ringer mode: a 350 ms vibration in vibrate mode,
     * nothing in silent mode, and otherwise the configured tone at the configured volume on the
     * music stream.
     */
    private void playAlert() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE: //vibrate
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Without a vibrator service the pulse is skipped.
                if (v == null)
                    return;
                if (v.hasVibrator()) {
                    try {
                        // An exception from vibrate is swallowed, so it does not propagate out of
                        // the alert thread's loop.
                        v.vibrate(350);
                    } catch (Exception ex) {
                    }
                }
                break;
            case AudioManager.RINGER_MODE_SILENT: //silence
                return;
            case AudioManager.RINGER_MODE_NORMAL: //normal
            default:
                // While a tone is still playing its player is kept and this alert is skipped;
                // the completion listener releases it.
                if (mediaPlayer != null)
                    return;
                ContentValues configValues = SettingsStore.readConfigValues(this.getApplicationContext());
                String toneUriStr = configValues.getAsString(this.getApplicationContext().getString(R.string.appCfg_rmdToneUriStr));
                // A blank tone setting means no tone is configured, so nothing plays and no player
                // is created.
                if (toneUriStr == null || toneUriStr.trim().length() == 0)
                    return;
                // The volume setting must be present, since intValue is called directly on the
                // value read.
                int volume = configValues.getAsInteger(this.getApplicationContext().getString(R.string.appCfg_rmdVolume)).intValue();
                Uri toneUri = Uri.parse(toneUriStr);
                final MediaPlayer player = new MediaPlayer();
                // Stored in the field before setup, so a later playAlert call sees a player in use
                // and skips, even while prepare is still running.
                mediaPlayer = player;
                // Reset before the read so that, if reading the volume fails, a value left over
                // from an earlier tone is not restored.
                savedVolume = -1;
                try {
                    audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Example: with the music stream at 4 and a configured volume of 10, the tone
                    // plays at 10 and the completion listener sets the stream back to 4.
                    // FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change itself silent.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    mediaPlayer.setDataSource(getApplicationContext(), toneUri);
                    // restores the previous volume once the tone has played
                    MediaPlayer.OnCompletionListener changeVol = new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (savedVolume != -1) {
                                AudioManager audioManager = (AudioManager) AlarmAudioService.this.getSystemService(Context.AUDIO_SERVICE);
                                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                            }
                            // Resetting and releasing frees the player; clearing the field lets
                            // the next playAlert start a new tone.
                            mp.reset();
                            mp.release();
                            mediaPlayer = null;
                        }
                    };
                    mediaPlayer.setOnCompletionListener(changeVol);
                    // prepare loads the tone synchronously on the alert thread before start.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (Exception ex) {
                    // If setup fails after the volume was changed, the previous volume is
                    // restored. The player is then released and cleared so the next pulse can try
                    // again.
                    if (savedVolume != -1) {
                        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                    player.release();
                    mediaPlayer = null;
                }
                break;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start command that arrives while the alert thread is alive starts nothing new, so at
        // most one loop runs per service instance.
        if (alertThread == null || !alertThread.isAlive()) {
            alertThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    acquireWakeLock(AlarmAudioService.this.getApplicationContext());
                    // The alert period is stored as a string of milliseconds and must parse as a
                    // long.
                    long timeToWait = Long.parseLong(SettingsStore.getConfigValue(AlarmAudioService.this.getApplicationContext(), AlarmAudioService.this.getApplicationContext().getString(R.string.appCfg_alertPeriodMs)));
                    SharedPreferences prefs = getSharedPreferences(AlarmAudioService.this.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    // The flag is read once before the loop; if it is already false, no pulse
                    // plays and the lock is released straight away.
                    boolean alertEnabled = prefs.getBoolean("alen", false);
                    // repeat the alert until it is switched off in the preferences
                    while (alertEnabled) {
                        playAlert();
                        long timeNow = System.currentTimeMillis();
                        // Example: with a 5000 ms period the thread sleeps the full 5000 ms and
                        // then rereads the flag. Switching the alert off therefore takes effect
                        // within one period, and the next pulse comes about one period after the
                        // last.
                        while (alertEnabled && System.currentTimeMillis() < (timeNow + timeToWait)) {
                            try {
                                Thread.sleep(timeToWait);
                            } catch (Exception ex) {
                            }
                            alertEnabled = prefs.getBoolean("alen", false);
                        }
                    }
                    // Reached once "alen" reads false.
                    releaseWakeLock(AlarmAudioService.this.getApplicationContext());
                }
            });
            alertThread.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Releases the shared wake lock; the alert thread itself ends only when it reads "alen" as
        // false.
        releaseWakeLock(AlarmAudioService.this.getApplicationContext());
        super.onDestroy();
    }
}
