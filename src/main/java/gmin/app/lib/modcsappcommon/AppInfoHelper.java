package gmin.app.lib.modcsappcommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.TextView;

/**
 * The app's version label and its page in the app store.
 */
public class AppInfoHelper {

    /**
     * Writes "v" + versionName into tv. Nothing is written when the version cannot be read.
     */
    public void showAppVersion(Context context, TextView tv) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            tv.setText("v" + info.versionName);
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store page of packageName (this app when empty) with an ACTION_VIEW intent on a
     * market: Uri; if no store app takes it, the same page on the web. newTask adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public void openAppStore(Activity activity, String packageName, boolean newTask) {
        String pkg = (packageName == null || packageName.trim().isEmpty()) ? activity.getPackageName() : packageName.trim();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
            if (newTask)
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(web);
            } catch (Exception e2) {
            }
        }
    }
}
