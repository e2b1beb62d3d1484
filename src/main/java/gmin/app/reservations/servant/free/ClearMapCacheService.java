/*
 * A background service that runs folder jobs by intent action. "AGS" reports the folder's
 * formatted size. "AER" reports the file count, then clears the folder and reports when it is
 * done. "ACF" starts a worker that does nothing, and "AST" asks a running worker to stop. Each new
 * job replaces the previous worker: the old one is interrupted, the service waits up to 3 s, and
 * then the new one starts. Results go out as local broadcasts with action packageName + ".dc" and
 * the extras "ds" (size text), "ci" (file count) or "df" (finished).
 */
package gmin.app.reservations.servant.free;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

public class ClearMapCacheService extends IntentService {
    /**
     * Static, so the running worker stays reachable across service instances. onHandleIntent
     * handles intents one at a time, but the worker keeps running after it returns.
     */
    private static CacheThread cacheThread;

    public ClearMapCacheService() {
        super("ClearMapCacheService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("AGS".equals(action) ||
                    "AER".equals(action) ||
                    "ACF".equals(action)) {
                final String folderPath = intent.getStringExtra("FD");

                if (ClearMapCacheService.cacheThread != null) {
                    if (ClearMapCacheService.cacheThread.isAlive()) {
                        ClearMapCacheService.cacheThread.interrupt();

                        // Busy-waits without sleeping for at most 3000 ms; after that the
                        // reference is dropped even if the old thread is still alive.
                        long startWaiting = System.currentTimeMillis();
                        while (ClearMapCacheService.cacheThread != null &&
                                ClearMapCacheService.cacheThread.isAlive()) {

                            long currentTime = System.currentTimeMillis();
                            if ((currentTime - startWaiting) >= 3000) {
                                break;
                            }
                        }

                        ClearMapCacheService.cacheThread = null;
                    }
                }

                ClearMapCacheService.cacheThread = new CacheThread(folderPath, action);
                ClearMapCacheService.cacheThread.start();

            } else {
                // "AST" only acts on a live worker; otherwise it is ignored.
                if ("AST".equals(action)) {
                    if (ClearMapCacheService.cacheThread != null) {
                        if (ClearMapCacheService.cacheThread.isAlive()) {
                            ClearMapCacheService.cacheThread.clearCache();
                        }
                    }
                }
            }
        }
    }

    class CacheThread extends Thread {
        boolean finished;
        String path;
        String action;

        public CacheThread(String startPath, String a) {
            finished = false;
            path = startPath;
            action = a;
        }

        /**
         * Stops the work through StorageUtils' static stop request; any exception from it is
         * ignored.
         */
        public void clearCache() {
            try {
                StorageUtils.requestStop();
            }catch(Exception ee){}
        }

        @Override
        public void run() {
            super.run();

            File file = new File(path);
            // A missing folder reports "0 B" for every action, including "AER", and nothing else
            // runs.
            if (!file.exists()) {
                LocalBroadcastManager mLocalBC = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent a = new Intent(getApplicationContext().getPackageName() + ".dc");
                a.putExtra("ds", new String("0 B"));
                mLocalBC.sendBroadcast(a);

                return;
            }

            if (action.equals("AGS")) {
                String formatedSize = StorageUtils.formatSize(getApplicationContext(), path);
                LocalBroadcastManager mLocalBC = LocalBroadcastManager.getInstance(getApplicationContext());
                Intent a = new Intent(getApplicationContext().getPackageName() + ".dc");
                a.putExtra("ds", new String(formatedSize));
                mLocalBC.sendBroadcast(a);
            } else {
                if (action.equals("ACF")) {
                    // nothing to do for this action
                } else {
                    if (action.equals("AER")) {
                        // The count goes out before deletion begins, so a listener knows the total
                        // in advance.
                        long cnt = StorageUtils.countFiles(file);
                        LocalBroadcastManager mLocalBC = LocalBroadcastManager.getInstance(getApplicationContext());
                        Intent b = new Intent(getApplicationContext().getPackageName() + ".dc");
                        b.putExtra("ci", new Long(cnt));
                        mLocalBC.sendBroadcast(b);

                        // StorageUtils' counters are reset before clearing, so the clear starts
                        // from zero.
                        StorageUtils.resetCounters();
                        StorageUtils.clearDirectory( getApplicationContext(), file );

                        LocalBroadcastManager mLocalBD = LocalBroadcastManager.getInstance(getApplicationContext());
                        Intent c = new Intent(getApplicationContext().getPackageName() + ".dc");
                        // "df" is sent once clearDirectory has returned.
                        c.putExtra("df", new Boolean(true));
                        mLocalBD.sendBroadcast(c);
                    }
                }
            }
        }
    }
}
