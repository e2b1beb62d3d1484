/*
 * Static helpers for storage folders: counting and sizing folder contents, deleting a folder
 * through an external rm process, listing free space on /mnt entries named like sdcard, and
 * building the osmdroid cache path. clearDirectory stores its item count in the static field
 * pendingBytes and broadcasts it locally on an action made from the package name plus ".dc".
 * resetCounters clears that field and stopRequested, which requestStop sets.
 */
package gmin.app.reservations.servant.free;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Utils
 */
public class StorageUtils {
    /**
     * Static state shared by all callers in the process; clearDirectory overwrites pendingBytes
     * but does not touch stopRequested.
     */
    static boolean stopRequested = false;
    static long pendingBytes = 0;

    /**
     * Deletes the folder with its content and broadcasts the counted item number.
     *
     * @return always 0
     */
    static long clearDirectory(Context context, File file) {
        if (file.exists()) {
            // pendingBytes holds the item count from countFiles, not a byte total.
            pendingBytes = countFiles(file);
            if (pendingBytes == 0) return 0;
            androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext());
            // rm runs as a separate process and waitFor blocks the calling thread until it exits;
            // the count is broadcast whatever the exit status.
            String[] command = {"rm", "-rf", file.getAbsolutePath()};

            Runtime runtime = Runtime.getRuntime();
            Process proc;
            try {
                proc = runtime.exec(command);
                proc.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
            if (broadcastManager != null) {
                Intent intent = new Intent(context.getPackageName() + ".dc");
                intent.putExtra("dc", pendingBytes);
                broadcastManager.sendBroadcast(intent);
            }
        }
        return 0;
    }

    /**
     * Counts total files size in a folder.
     */
    static long directorySize(File file) {
        // Sums file lengths recursively; a folder whose listing returns null adds 0.
        long bytes = 0;
        if (file.exists()) {
            File[] child = file.listFiles();
            if (child == null) return 0;
            for (int i = 0; i < child.length; i++) {
                if (child[i].isDirectory()) bytes += directorySize(child[i]);
                else bytes += child[i].length();
            }
        }
        return bytes;
    }

    static String formatSize(Context ctxt, String path) {
        File pathFile = new File(path);
        if (pathFile.exists()) {
            long bytes = directorySize(pathFile);
            return Formatter.formatShortFileSize(ctxt, bytes);
        } else {
            return ctxt.getString(R.string.text_FileNotExistsEx);
        }
    }

    static Map<String, String> getStorageInfo(Context context) {
        // Keys are left-aligned to 24 characters and values to 12 so they line up in columns; if
        // /mnt isn't a folder a single entry reports it as missing.
        String prefix = "/mnt/";
        String[] mediaNames = null;

        Map<String, String> info = new HashMap<String, String>();

        File mediaLocation = new File(prefix);
        if (!mediaLocation.isDirectory()) {
            info.put(context.getString(R.string.text_FreeMemoryC), context.getString(R.string.text_FileNotExistsEx));
            return info;
        }
        mediaNames = mediaLocation.list();
        if (mediaNames == null) return info;
        File mediaFile;
        for (String name : mediaNames) {
            if (name.toLowerCase().contains("sdcard")) {
                mediaFile = new File(prefix + name);
                if (mediaFile.isDirectory() | false) {
                    info.put(String.format("%-24s", "/" + name + ":"),
                            String.format("%-12s", Formatter.formatShortFileSize(context, mediaFile.getUsableSpace())));
                }
            }
        }
        return info;
    }

    // Resets the counters
    static void resetCounters() {
        pendingBytes = 0;
        stopRequested = false;
    }

    private static boolean isDataFile(String fileName) {
        // matches needs the whole path to fit, and the extensions are case-sensitive: "map.sqlite"
        // is data, "map.SQLITE" isn't.
        boolean data = fileName.matches(".*?[\\.]sqlite|.*?[\\.]gpx|.*?[\\.]kml|.*?[\\.]sql|.*?[\\.]zip");
        return data;
    }

    // Counts the folder, its subfolders and the files that are not data files
    static long countFiles(File sdDir) {
        // A folder holding a.txt, b.zip and a subfolder with c.kml counts 1 for a.txt, 1 for the
        // subfolder, and 1 for itself, giving 3; an unreadable folder counts 1 and a missing path
        // 0.
        long pending = 0;
        if (sdDir.exists()) {
            File[] child = sdDir.listFiles();
            if (child == null) return 1;
            for (int i = 0; i < child.length; i++) {
                if (child[i].isDirectory()) pending += countFiles(child[i]);
                else if (!isDataFile(child[i].toString())) pending += 1;
            }
            return pending + 1;
        }
        return pending;
    }

    public static String getOsmdroidPath(Context ctxt) {
        // getExternalCacheDirs may hold null entries, which would give a path starting with
        // "null".
        return ContextCompat.getExternalCacheDirs(ctxt)[0] + File.separator + "osmdroid";
    }

    static void requestStop() {
        stopRequested = true;
    }
}
