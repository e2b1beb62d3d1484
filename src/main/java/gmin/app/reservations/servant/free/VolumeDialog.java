/*
 * Shows a centred dialog with a seek bar for choosing an audio volume, plays a sample at each new
 * level and reports the chosen level through a Handler callback when the dialog is cancelled. All
 * state lives in static fields that show fills in and that the shared seek listener and
 * sendVolumeAndDismiss later read. show must therefore run before either of them, and a second
 * show replaces the state of the first.
 */
package gmin.app.reservations.servant.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import gmin.app.lib.modcsappcommon.StyledDialog;
import gmin.app.reservations.ts.free.rmd.AlarmPlayer;

public class VolumeDialog {
    static StyledDialog dialog;
    static ReservationDb settings;
    static Activity activity;
    static int volume;
    static String key;
    static AlarmPlayer volumeController = null;
    /**
     * Each progress change stores the level, plays it through volumeController under key, and
     * rewrites the title as a whole-number percentage of the bar's maximum. With a maximum of 15,
     * progress 7 shows 7*100/15 = 46 %.
     */
    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            volume = progress;
            volumeController.play(volume, key);
            dialog.setTitle(activity.getString(R.string.text_audioVolume) + "   " + progress * 100 / seekBar.getMax() + " %");
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    }
    static VolumeSeekListener seekListener = new VolumeSeekListener();

    // shows the volume dialog
    public static void show(final Activity callingActivity, final ReservationDb settings, int vol,
                            final String volumeClassKey, final Handler.Callback callback) {
        activity = callingActivity;
        VolumeDialog.settings = settings;
        volume = vol ;
        key = volumeClassKey;
        volumeController = new AlarmPlayer(activity);
        dialog = new StyledDialog(activity, R.style.custom_dialog_style);
        dialog.setContentView(R.layout.audio_cfg_dlg);
        UiHelper.applyTitleStyle(dialog);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        // attach listener to volume controller
        int iStrmType = AudioManager.STREAM_MUSIC;
        final AudioManager mgr = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar progress = (SeekBar) dialog.findViewById(R.id.vol_sb);
        // The bar's range is the music stream's maximum volume, so progress values are stream
        // volume steps rather than percentages.
        progress.setMax(mgr.getStreamMaxVolume(iStrmType));
        progress.setProgress(volume);
        // The listener is attached after setProgress, so setting the starting level does not play
        // a sample.
        progress.setOnSeekBarChangeListener(seekListener);
        // set volume announcement
        dialog.setTitle(activity.getString(R.string.text_audioVolume) +
                "   " + volume * 100 / progress.getMax() + " %");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Cancelling, by back key or by a touch outside, is the path that reports the volume. It
        // passes the static dialog rather than the listener's own argument.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override public void onCancel(DialogInterface dialog){
                sendVolumeAndDismiss(VolumeDialog.dialog, callback);
            }
        });
    }

    /**
     * Wraps callback in a new Handler on the calling thread's looper and sends a Message whose
     * arg1 is the last stored volume, then dismisses the given dialog; it always returns true.
     */
    public static boolean sendVolumeAndDismiss(Dialog dialog, Handler.Callback callback){
        Handler handlerLocal = new Handler(callback);
        // send volume setting to the callback
        Message msg = new Message();
        msg.arg1 = volume ;
        handlerLocal.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

} // volume dialog
