package gmin.app.reservations.ts.free.rmd;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * This helper class plays a sound at a given music stream volume and restores the previous volume afterwards
 */
public class AlarmPlayer
{
    /**
     * One player is reused across plays. Every play resets it, since setDataSource is only
     * allowed on an idle player. Completion or a failed play releases it; the next play creates a new one.
     */
    MediaPlayer player;
    int retryLimit = 4;
    /**
     * -1 means nothing is saved yet. The volume is saved on the first play only and never cleared,
     * so every restore returns to the level seen before that first play.
     */
    int savedVolume = -1;

    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer)
        {
            if(savedVolume != -1) {
                AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }
            player.release();
            player = null;
        }
    };
    Context context;

    //set context
    public AlarmPlayer(Context ctx)
    {
        super();
        context = ctx;
        player = new MediaPlayer();
    }

    //plays the sound at this URI with this volume
    public void play(int volume, String RingtoneUri)
    {
        // A null URI plays nothing and leaves the volume untouched.
        if(RingtoneUri == null)
            return;

        Uri uri = Uri.parse(RingtoneUri);

        if(player == null)
            player = new MediaPlayer();
        player.reset();

        player.setOnCompletionListener(completionListener);

        AudioManager am = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if(savedVolume == -1)
            savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

        try {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            player.setDataSource(context, uri);
            // prepare is synchronous and blocks the calling thread until the source is ready.
            player.prepare();
            player.start();
        } catch (Exception ex) {
            player.release();
            player = null;
            // restore previous volume
            if(savedVolume != -1)
                am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            return;
        }
    }
}
