package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * A message with a web link, for example where to get a companion app.
 */
public class LinkDialog {

    /**
     * Shows title, msg and url. OK opens url in the browser (an ACTION_VIEW intent); cancel only
     * closes the dialog.
     */
    public static void show(final Activity activity, String title, String msg, final String url) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg + "\n\n" + url)
                .setCancelable(true)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
