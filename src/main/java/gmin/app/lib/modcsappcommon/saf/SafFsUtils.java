/*
 * Wraps Android's Storage Access Framework around one user-chosen app directory. The pickers start
 * system activities with fixed request codes: 17032 and 17033 for the directory tree and 17034 for
 * a single document. The caller's onActivityResult must pass the returned intent to
 * handlePickedAppDir or getPickedUri. handlePickedAppDir stores the tree URI as a string in the
 * package-named shared preferences, and hasAppDirAccess, getSavedAppDirUri and moveFileToSaf read
 * it back from there. moveFileToSaf copies a local file into that tree and then deletes the local
 * copy.
 */
package gmin.app.lib.modcsappcommon.saf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import gmin.app.lib.modcsappcommon.DialogUtils;
import gmin.app.lib.modcsappcommon.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

public class SafFsUtils {

    private final String TAG = "XXX_SafFsUtils";

    /**
     * Pairs a path with a display label; being an inner class, it can only be created through a
     * SafFsUtils instance.
     */
    public class StoragePath{
        String path;
        String label;
        public StoragePath(String path, String label){
            this.path = path;
            this.label = label;
        }
        public String getLabel() {
            return label;
        }
        public void setLabel(String label) {
            this.label = label;
        }
        public String getPath() {
            return path;
        }
        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * Copies path/fileName into the saved app directory under the same name, then deletes the
     * local file; returns the new document URI, or null when no directory is saved or any step
     * throws.
     */
    public Uri moveFileToSaf(Context context, String path, String fileName) {
        Uri contentUri = null;
        FileInputStream dataInputStream = null;
        OutputStream out = null;
        try {
            dataInputStream = new FileInputStream(path + File.separator + fileName);
            // A fresh instance reads the same shared preference as this one, because the only
            // instance state is the constant TAG.
            Uri appDirUri = new SafFsUtils().getSavedAppDirUri(context);

            if (appDirUri == null) return null;

            DocumentFile dir = DocumentFile.fromTreeUri(context, appDirUri);
             final DocumentFile dataFile1 = dir.findFile(fileName);

            // A document with the same name is deleted first, so the new copy replaces it instead
            // of sitting beside it.
            if (dataFile1 != null) dataFile1.delete();

            DocumentFile dataFile;
            dataFile = dir.createFile("application/*", fileName);
            out = context.getContentResolver().openOutputStream(dataFile.getUri());

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            byte buf[] = new byte[1024];
            int len;
            while ((len = dataInputStream.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            out.close();
            dataInputStream.close();
            // The source is deleted only after the copy has been flushed and closed; any earlier
            // exception returns null and leaves the local file in place.
            File timerDeleteFile = new File(path + File.separator + fileName);
            timerDeleteFile.delete();
            contentUri = dataFile.getUri();
        } catch (Exception e) {
            return null;
        } finally {
            // On success both streams are already closed, so these second closes only matter on
            // the exception path; their own failures are ignored.
            try {
                if (dataInputStream != null) dataInputStream.close();
            } catch (Exception e) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception e) {
            }
        }

        return contentUri;
    }

    /**
     * Strips the storage-volume root from gotPath and labels the path as device or SD-card
     * storage. A volume root is the text of an external files dir up to the character before the
     * text_Android string.
     */
    public StoragePath getStorageRoots(Context context, String gotPath) {

        StoragePath storagePath = new StoragePath(gotPath, "");
        // Index 0 of getExternalFilesDirs is the primary storage, and later entries are secondary
        // volumes, which is how the label branch below is chosen.
        for (int i = 0; i < ContextCompat.getExternalFilesDirs(context, null).length; i++) {
            String val = "" + ContextCompat.getExternalFilesDirs(context, null)[i];
            if (val.contains(context.getString(R.string.text_Android))) {
                String sdcardPath = val.substring(0, val.indexOf(context.getString(R.string.text_Android)) - 1);
                // The replacement builds up on storagePath across iterations, while both label
                // checks test the unmodified gotPath, so a later matching volume overwrites an
                // earlier label.
                storagePath.setPath(storagePath.getPath().replace(sdcardPath, ""));

                if (i == 0) {
                    boolean containsInternal;
                    containsInternal = gotPath.contains(sdcardPath);
                    if (containsInternal) {
                        // Colons are removed from the resource text so the label carries no
                        // trailing colon.
                        storagePath.setLabel(context.getString(R.string.text_DeviceStorageC).replace(":", ""));
                    }
                } else {
                    boolean containsExternal;
                    containsExternal = gotPath.contains(sdcardPath);
                    if (containsExternal) {
                        storagePath.setLabel(context.getString(R.string.text_SDcardStorageC).replace(":", ""));
                    }
                }
            }
        }

        return storagePath;
    }

    /**
     * Returns the DISPLAY_NAME column of the first row the provider returns for uri, or null when
     * the query gives no cursor.
     */
    public String getDisplayName(Context context, Uri uri) {
        String displayName = null;
        Cursor returnCursor =
                context.getContentResolver().query(uri, null, null, null, null);
        if (returnCursor != null) {
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            displayName = returnCursor.getString(nameIndex);
            returnCursor.close();
        }
        return displayName;
    }

    /**
     * With a verified app directory, opens the tree picker at once; otherwise it first shows a
     * hint dialog and opens the picker only when the dialog confirms.
     */
    public void launchAppDirPicker(Activity activity) {
        if((true == hasAppDirAccess(activity))){
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            // Both branches request read, write and persistable grants so that handlePickedAppDir
            // can take a lasting permission on the result.
            activity.startActivityForResult(i, 17032);
        }else{
            DialogUtils.showMessageActivityFromPhone(activity, activity.getString(R.string.text_SelectAppDirFirst),
                    activity.getString(R.string.text_SelectAppDirFirstHint), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Only a message with arg1 == 1 opens the picker; a null message or
                            // any other arg1 does nothing.
                            if(msg == null){
                                return false;
                            }
                            if(msg.arg1 != 1){
                                return false;
                            }
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            activity.startActivityForResult(i, 17032);
                            return false;
                        }
            });
        }
    }

    /**
     * Behaves like launchAppDirPicker except for request code 17033, which lets the caller tell
     * the two picks apart in onActivityResult.
     */
    public void launchAppDirPickerSecond(Activity activity) {
        if((true == hasAppDirAccess(activity))){
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            activity.startActivityForResult(i, 17033);
        }else{
            DialogUtils.showMessageActivityFromPhone(activity, activity.getString(R.string.text_SelectAppDirFirst),
                    activity.getString(R.string.text_SelectAppDirFirstHint), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if(msg == null){
                                return false;
                            }
                            if(msg.arg1 != 1){
                                return false;
                            }
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                            activity.startActivityForResult(i, 17033);
                            return false;
                        }
                    });
        }
    }

    /**
     * Expects the picker's result intent carrying the tree URI as its data; it persists the grant
     * and saves the URI string. commit writes synchronously, so a hasAppDirAccess call right
     * afterwards sees the new value.
     */
    public void handlePickedAppDir(Activity activity, Intent resultData){
        if (resultData != null) {
            Uri uri = resultData.getData();
            persistUriPermission(activity, uri, TAG);
            // This preferences file, named after the package, is the same one read by
            // hasAppDirAccess, openDocumentPicker and getSavedAppDirUri.
            SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(activity.getString(R.string.shPref_saf_appDirUri), uri.toString());
            editor.commit();
        }
    }

    public void openDocumentPicker(Activity activity, Uri pickerInitialUri) {
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        String storedUriString = pref.getString(activity.getString(R.string.shPref_saf_appDirUri), "" );
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/*");
        if((null != storedUriString) && !storedUriString.isEmpty()){
            i.putExtra(DocumentsContract.EXTRA_INITIAL_URI, pickerInitialUri);
        }
        activity.startActivityForResult(i, 17034);
    }

    /**
     * False when no URI is stored. On KitKat and later the stored URI is re-verified each call,
     * while older releases accept any stored string without checking.
     */
    public boolean hasAppDirAccess(Context context){
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String storedUriString = pref.getString(context.getString(R.string.shPref_saf_appDirUri), "" );
        if(storedUriString.isEmpty()){
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Uri uri = Uri.parse(storedUriString);
            return verifyAppDirUri(context, uri, TAG);
        }else{
            return true;
        }
    }

    /**
     * True only when the persistable read/write grant can be taken again and the tree exists, is a
     * directory and is writable. Any exception, such as a SecurityException for a revoked grant,
     * yields false.
     */
    public boolean verifyAppDirUri(Context context, Uri uri, String TAG){
        try {
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DocumentFile chosenDir = DocumentFile.fromTreeUri(context, uri);

            if (!chosenDir.exists()) {
                return false;
            }

            if (!chosenDir.isDirectory()) {
                return false;
            }

            if (!chosenDir.canWrite()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * A SecurityException is swallowed, so handlePickedAppDir still saves a URI whose grant could
     * not be persisted; verifyAppDirUri will then report it as inaccessible.
     */
    public void persistUriPermission(Context context, Uri uri, String TAG){
        try {
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (SecurityException se) {
        }
    }

    /**
     * Returns the picked document URI after taking a persistable read grant, or null for a null
     * intent or missing data. A SecurityException from taking the grant is not caught here.
     */
    public Uri getPickedUri(Activity activity, Intent resultData){
        Uri uri = null;
        if (resultData != null) {
            if(resultData == null){return null;}
            uri = resultData.getData();
            if(uri == null){return uri;}
            activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return uri;
    }

    /**
     * Parses the stored string without checking access; null means nothing was saved. Use
     * hasAppDirAccess when a working grant matters.
     */
    public Uri getSavedAppDirUri(Context context){
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String storedUriString = pref.getString(context.getString(R.string.shPref_saf_appDirUri), "" );
        if(storedUriString.isEmpty())return null;
        Uri uri = Uri.parse(storedUriString);

        return uri;
    }
}
