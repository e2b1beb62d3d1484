/*
 * Runs a dialog-style screen that signs the user in with Google, looks up the Drive entry matching
 * backupFileName, and then downloads it, uploads the local archive into it or as a new file, or
 * only confirms sign-in, depending on the "tt" extra. onCreate stores the extras in static fields
 * and registers progressReceiver. onStart calls signIn, which uses the last signed-in account or
 * launches the sign-in intent answered in onActivityResult. Both routes reach onAccountSignedIn,
 * which builds the two clients and calls searchDriveForBackup; its query result then selects
 * downloadBackup, uploadNewFile or uploadToExistingFile. Download progress goes through
 * broadcastProgress to progressReceiver, while upload progress is set directly at 0, 30 and 100.
 */
package gmin.app.reservations.ts.free.ntbcp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.d.c;
import com.google.android.gms.d.h;
import com.google.android.gms.d.k;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.a.f;
import com.google.android.gms.drive.a.g;
import com.google.android.gms.drive.b;
import com.google.android.gms.drive.d;
import com.google.android.gms.drive.e;
import com.google.android.gms.drive.j;
import com.google.android.gms.drive.l;
import com.google.android.gms.drive.m;
import com.google.android.gms.drive.n;

import gmin.app.reservations.servant.free.R;
import gmin.app.reservations.servant.free.SettingsStore;
import gmin.app.reservations.servant.free.UiHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ActNetDriveBcp extends Activity {

    /**
     * Built in onCreate from three string resources. It is both the query key in
     * searchDriveForBackup and the name sent with every upload, so lookup and upload must agree on
     * it.
     */
    private static String backupFileName;
    /**
     * Set only in onAccountSignedIn. Each upload and download method returns early while this or
     * driveResourceClient is still null.
     */
    private d driveClient;
    private j driveResourceClient;
    private com.google.android.gms.d.i<DriveId> driveIdTask;
    /**
     * Cleared at the start of every search and filled from the first query entry. A null value
     * after the query decides between uploadNewFile and uploadToExistingFile.
     */
    private com.google.android.gms.drive.f driveFile;
    private l backupMetadata;
    /**
     * Static and copied from the "tt" extra in onCreate. The value -1 makes onCreate finish at
     * once, 4 means sign-in only, and 1, 2 and 3 steer searchDriveForBackup.
     */
    private static int requestMode = -1;
    /**
     * Static path from the "lbp" extra. Both upload methods read it, and it is required when
     * requestMode is 3.
     */
    private static String localBackupPath = "";
    /**
     * Built when the activity is created, so posted Runnables run on that thread. The progress and
     * finish delays below depend on it.
     */
    Handler handler = new Handler();

    /**
     * Accepts either action name ending in ".ntd.du" or ".ntd.uu". It acts only when the intent
     * carries a "pv" extra. A missing or -1 value shows "Error !" instead of a percentage.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(getApplicationContext().getPackageName() + ".ntd.du") || intent.getAction().equals(getApplicationContext().getPackageName() + ".ntd.uu")) {
                int progressValue;
                String progressMessage;

                if (intent.hasExtra("pv")) {
                    progressValue = intent.getIntExtra("pv", -1);
                    progressMessage = intent.getStringExtra("msg");

                    if (progressValue != -1) {
                        if (handler == null) {
                            return;
                        }
                        // Views are updated inside a Runnable posted to handler. Any exception
                        // there, for example a view that is no longer present, is swallowed.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                                    pg.setProgress(progressValue);
                                    TextView tv = (TextView) findViewById(R.id.progress_value_tv);
                                    tv.setText(progressValue + "%");
                                    // Reaching exactly 100 switches the status to the downloaded
                                    // text and hides the spinner. Any other value keeps the
                                    // downloading text with the file name from backupMetadata.c().
                                    if (progressValue == 100) {
                                        tv = (TextView) findViewById(R.id.status_tv);
                                        tv.setText(getApplicationContext().getString(R.string.text_DownloadedC) + "\n" + backupMetadata.c());
                                        View pgb = findViewById(R.id.progress_spinner);
                                        pgb.setVisibility(View.GONE);
                                    } else {
                                        tv = (TextView) findViewById(R.id.status_tv);
                                        tv.setText(getApplicationContext().getString(R.string.text_DownloadingC) + "\n" + backupMetadata.c());
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else {
                        TextView tv = (TextView) findViewById(R.id.progress_value_tv);
                        tv.setText("Error !");
                    }
                }
            }
        }
    };

    private final f eventListener = new f() {};

    /**
     * Used only on error paths. A null argument is ignored, and a failure from close() is dropped
     * so it cannot replace the exception being handled.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }

    // Sends the download progress to the local progress receiver.
    private void broadcastProgress(int progressValue, String progressMessage) {
        Context context;
        if (driveResourceClient == null) {
            return;
        }

        context = driveResourceClient.i();
        if (context == null) {
            return;
        }

        androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        Intent intent = new Intent(context.getPackageName() + ".ntd.du");
        intent.putExtra("pv", new Integer(progressValue));
        intent.putExtra("msg", new String(progressMessage));
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both clients are built from the same account before the search starts. The search needs
     * driveResourceClient, and the later operations check both.
     */
    private void onAccountSignedIn(GoogleSignInAccount signInAccount) {
        driveClient = b.a(getApplicationContext(), signInAccount);
        driveResourceClient = b.b(getApplicationContext(), signInAccount);
        searchDriveForBackup(requestMode);
    }

    /**
     * Creates a new Drive entry from the file at localBackupPath. The local file is deleted
     * whether the upload succeeds or fails.
     */
    private void uploadNewFile() {

        if (driveClient == null || driveResourceClient == null) {
            return;
        }

        final String path = localBackupPath;
        final File file = new File(path);

        // Files of 300 bytes or less are rejected. For example, a 250-byte archive shows the
        // can't-read text with its name, hides the spinner and starts no task.
        if (!file.exists() || file.length() <= 300) {
            TextView tv = (TextView) findViewById(R.id.status_tv);
            tv.setText(getApplicationContext().getString(R.string.text_CanNotReadC) + "\n" + file.getName());
            View pgb = findViewById(R.id.progress_spinner);
            pgb.setVisibility(View.GONE);
            return;
        }

        TextView tv = (TextView) findViewById(R.id.status_tv);
        tv.setText(getApplicationContext().getString(R.string.text_UploadingIntoCdC) + "\n" + file.getName());

        View pgb = findViewById(R.id.progress_spinner);
        pgb.setVisibility(View.VISIBLE);
        View pgb1 = findViewById(R.id.progressbar_ll);
        pgb1.setVisibility(View.VISIBLE);
        SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
        pg.setProgress(0);
        TextView tv1 = (TextView) findViewById(R.id.progress_value_tv);
        tv1.setText("0%");

        // Two tasks are started together. The continuation passed to b() reads both results
        // through d() before writing the file.
        final h<com.google.android.gms.drive.g> appFolderTask = getDriveResourceClient().a();
        final h<e> createContentsTask = getDriveResourceClient().b();

        final h<com.google.android.gms.drive.f> createFileTask = k.a(appFolderTask, createContentsTask)
                .b(new com.google.android.gms.d.a<Void, h<com.google.android.gms.drive.f>>() {
                    @Override
                    public h<com.google.android.gms.drive.f> then(h<Void> task) {
                        com.google.android.gms.drive.g parent = appFolderTask.d();
                        e contents = createContentsTask.d();

                        // Write the backup file contents in the DriveContents.
                        OutputStream outputStream = contents.e();
                        InputStream inputStreamFile = null;
                        try {
                            File sf = new File(path);
                            String fn = sf.getName();
                            long fl = sf.length();

                            inputStreamFile = new FileInputStream(sf);
                            byte[] buf = new byte[1024];
                            int rc;
                            long byteCount = 0;
                            long per;
                            SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                            pg.setProgress(0);
                            TextView tv = (TextView) findViewById(R.id.progress_value_tv);
                            tv.setText(0 + "%");

                            while ((rc = inputStreamFile.read(buf)) > 0) {
                                outputStream.write(buf, 0, rc);
                                byteCount += rc;
                                per = (byteCount * 100) / fl;

                            }
                            outputStream.flush();
                            outputStream.close();
                            inputStreamFile.close();
                        } catch (Exception e) {
                            closeQuietly(inputStreamFile);
                            closeQuietly(outputStream);
                            throw new RuntimeException(e);
                        }

                        // The bar jumps to 30% once the copy is done, because no progress is
                        // reported during the copy itself.
                        SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                        pg.setProgress(30);
                        TextView tv = (TextView) findViewById(R.id.progress_value_tv);
                        tv.setText("30%");

                        // The chain started by new n.a() carries backupFileName, the
                        // "application/zip" type and the flag true. It is passed with the parent
                        // and contents to a(), and the returned task is the chain's result.
                        n changeSet = new n.a().b(backupFileName).a("application/zip").a(true).a();
                        h<com.google.android.gms.drive.f> filecreationH = getDriveResourceClient().a(parent, changeSet, contents);
                        // Both listeners on the creation task set the bar to 100%. Final status
                        // and cleanup are left to the listeners on createFileTask.
                        filecreationH.a(new com.google.android.gms.d.e<com.google.android.gms.drive.f>() {
                                            @Override
                                            public void a(com.google.android.gms.drive.f result) {
                                                SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                                                pg.setProgress(100);
                                                TextView  tv = (TextView) findViewById(R.id.progress_value_tv);
                                                tv.setText("100%");
                                            }
                                        }
                                );
                        filecreationH.a(new c() {
                                            @Override
                                            public void a(h task) {
                                                SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                                                pg.setProgress(100);
                                                TextView  tv = (TextView) findViewById(R.id.progress_value_tv);
                                                tv.setText("100%");
                                            }
                                        }
                                );
                        return filecreationH;
                    }
                });

        // Listeners are bound to this activity. On success the status shows the uploaded file
        // name, the local archive is deleted and the activity finishes 2700 ms later. On failure
        // the failure text is shown and the file is still deleted.
        createFileTask.a(this, new com.google.android.gms.d.e<com.google.android.gms.drive.f>() {
            @Override
            public void a(com.google.android.gms.drive.f driveFile) {
                View pgb = findViewById(R.id.progress_spinner);
                pgb.setVisibility(View.GONE);
                TextView tv = (TextView) findViewById(R.id.status_tv);
                tv.setText(getApplicationContext().getString(R.string.text_UploadedC) + "\n" + file.getName());
                file.delete();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 2700);
            }
        })
                .a(this, new com.google.android.gms.d.d() {
                    @Override
                    public void a(Exception e) {
                        View pgb = findViewById(R.id.progress_spinner);
                        pgb.setVisibility(View.GONE);
                        TextView tv = (TextView) findViewById(R.id.status_tv);
                        tv.setText(getApplicationContext().getString(R.string.text_UploadFailedForC) + "\n" + file.getName());
                        file.delete();
                    }
                });
    }

    /**
     * Overwrites the Drive entry found by the search. It needs driveFile and backupMetadata from
     * searchDriveForBackup, in addition to both clients.
     */
    private void uploadToExistingFile() {
        if (driveClient == null || driveResourceClient == null || driveFile == null || backupMetadata == null) {
            return;
        }
        final String path = localBackupPath;
        final File file = new File(path);

        // Uses the same 300-byte floor as uploadNewFile, although onCreate accepts files of 100
        // bytes or more. A 200-byte archive therefore passes onCreate but stops here.
        if (!file.exists() || file.length() <= 300) {
            TextView tv = (TextView) findViewById(R.id.status_tv);
            tv.setText(getApplicationContext().getString(R.string.text_CanNotReadC) + "\n" + file.getName());
            View pgb = findViewById(R.id.progress_spinner);
            pgb.setVisibility(View.GONE);
            return;
        }

        TextView tv = (TextView) findViewById(R.id.status_tv);
        tv.setText(getApplicationContext().getString(R.string.text_UploadingIntoCdC) + "\n" + file.getName());

        View pgb = findViewById(R.id.progress_spinner);
        pgb.setVisibility(View.VISIBLE);
        View pgb1 = findViewById(R.id.progressbar_ll);
        pgb1.setVisibility(View.VISIBLE);
        SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
        pg.setProgress(0);
        TextView tv1 = (TextView) findViewById(R.id.progress_value_tv);
        tv1.setText("0%");

        h<e> openContentsTask;
        // Opens the contents of driveFile using the value formed by OR-ing the two constants. The
        // continuation below runs on the resulting task.
        openContentsTask = getDriveResourceClient().a(driveFile, 536870912 | 268435456);

        h<Void> createFileTask = openContentsTask.b(new com.google.android.gms.d.a<e, h<Void>>() {
            @Override
            public h<Void> then(h<e> task) {
                e contents = task.d();

                // Unlike the new-file path, bytes are written through a FileOutputStream on the
                // descriptor from contents.c(), not the stream from e().
                ParcelFileDescriptor parcelFileDescriptor = contents.c();
                OutputStream outputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                InputStream inputStreamFile = null;

                try {
                    File sf = new File(path);
                    String fn = sf.getName();
                    long fl = sf.length();

                    inputStreamFile = new FileInputStream(sf);
                    byte[] buf = new byte[1024];
                    int rc;
                    long byteCount = 0;
                    long per;

                    while ((rc = inputStreamFile.read(buf)) > 0) {
                        outputStream.write(buf, 0, rc);
                        byteCount += rc;
                        per = (byteCount * 100) / fl;

                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStreamFile.close();
                } catch (Exception e) {
                    closeQuietly(inputStreamFile);
                    closeQuietly(outputStream);
                    throw new RuntimeException(e);
                }

                SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                pg.setProgress(30);
                TextView tv = (TextView) findViewById(R.id.progress_value_tv);
                tv.setText("30%");
                // The chain also includes the current Date, which the new-file path does not set.
                n changeSet =
                        new n.a().b(backupFileName)
                                .a("application/zip")
                                .a(true)
                                .a(new Date())
                                .a();

                // The task from a(contents, changeSet) becomes the result of createFileTask, so
                // the listeners below fire after it finishes.
                return getDriveResourceClient().a(contents, changeSet);
            }
        });

        // On success the view shows 100%, then the uploaded text. The local archive is deleted and
        // the activity finishes 2700 ms later. Failure shows the failure text and also deletes the
        // file.
        createFileTask.a(this, new com.google.android.gms.d.e<Void>() {
            @Override
            public void a(Void aVoid) {
                View pgb = findViewById(R.id.progress_spinner);
                pgb.setVisibility(View.GONE);
                SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
                pg.setProgress(100);
                TextView tv = (TextView) findViewById(R.id.progress_value_tv);
                tv.setText("100%");


                TextView tv1 = (TextView) findViewById(R.id.status_tv);
                tv1.setText(getApplicationContext().getString(R.string.text_UploadedC) + "\n" + file.getName());
                file.delete();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 2700);
            }
        })
                .a(this, new com.google.android.gms.d.d() {
                    @Override
                    public void a(Exception e) {
                        View pgb = findViewById(R.id.progress_spinner);
                        pgb.setVisibility(View.GONE);
                        TextView tv = (TextView) findViewById(R.id.status_tv);
                        tv.setText(getApplicationContext().getString(R.string.text_UploadFailedForC) + "\n" + file.getName());
                        file.delete();
                    }
                });
    }

    /**
     * Passed to the download call in downloadBackup. hasProgress records whether any non-zero
     * percent arrived, and lastPercent keeps the same step from being broadcast twice.
     */
    g downloadCallback = new g() {
        private boolean hasProgress = false;
        private int lastPercent = -1;

        @Override
        public void a(long bytesDownloaded, long bytesExpected) {
            // Integer percent of bytes so far. For example, 512 of 2048 bytes gives 25, which is a
            // multiple of 5 and differs from lastPercent, so it is broadcast. A later 26 is
            // skipped, and a repeated 25 is skipped because lastPercent already holds it.
            int perC = (int) (bytesDownloaded * 100 / bytesExpected);

            View pvga = findViewById(R.id.progressbar_ll);
            pvga.setVisibility(View.VISIBLE);

            View pgb = findViewById(R.id.progress_spinner);
            pgb.setVisibility(View.VISIBLE);
            if (perC > 0) {
                hasProgress = true;
                if ((perC % 5) == 0 && lastPercent != perC) {
                    broadcastProgress(perC, "");
                }
                lastPercent = perC;
            }
        }

        @Override
        public void a(final com.google.android.gms.drive.e driveContents) {

            // Writes nothing unless the search has set driveFile, driveFile.a() and a non-empty
            // file name from backupMetadata.c().
            if (driveFile == null || driveFile.a() == null || backupMetadata == null || backupMetadata == null || backupMetadata.c().isEmpty()) {
                return;
            }

            // When no non-zero percent was ever reported, 100 is broadcast here so the receiver
            // still shows completion and hides the spinner.
            if (!hasProgress) {
                broadcastProgress(100, "File already local!");
                TextView tv = (TextView) findViewById(R.id.status_tv);
                tv.setText(getApplicationContext().getString(R.string.text_DownloadedC) + "\n" + backupMetadata.c());
            }


            // The download target directory comes from the saved setting. If that setting is null
            // or empty the method returns before any file is written, and the activity stays open.
            String bcpPath = SettingsStore.getConfigValue(
                    getApplicationContext(),
                    getResources().getString(R.string.app_cfg_param_bcp_path));
            if (bcpPath == null || bcpPath.isEmpty()) {
                return;
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                is = driveContents.d();
                long fl = driveContents.c().getStatSize();
                // The local file takes the Drive entry's name, for example the setting path plus
                // separator plus backupMetadata.c(). An existing file with that name is
                // overwritten by FileOutputStream.
                File fp = new File(bcpPath + File.separator + backupMetadata.c());
                os = new FileOutputStream(fp);
                byte[] buf = new byte[1024];
                int rc;
                long byteCount = 0;

                while ((rc = is.read(buf)) != -1) {
                    os.write(buf, 0, rc);
                    byteCount += rc;
                    long per = (byteCount * 100) / fl;

                }
                os.flush();
                os.close();
                is.close();
            } catch (Exception e) {
                closeQuietly(os);
                closeQuietly(is);
                TextView tv = (TextView) findViewById(R.id.status_tv);
                tv.setText(getApplicationContext().getString(R.string.text_DownloadFailedFor) + "\n" + backupMetadata.c());
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            }


            TextView tv = (TextView) findViewById(R.id.status_tv);
            tv.setText(getApplicationContext().getString(R.string.text_DownloadedC) + "\n" + backupMetadata.c());

            // The caller gets RESULT_OK with the full local path in the "nbp" extra. The activity
            // finishes 2700 ms later so the status text stays visible.
            Intent result = new Intent();
            result.putExtra("nbp", bcpPath + File.separator + backupMetadata.c());
            setResult(Activity.RESULT_OK, result);
            handler.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 2700);
        }

        @Override
        public void a(Exception e) {
            Log.e("XXX_ntbcp", "Unable to read contents", e);
            TextView tv = (TextView) findViewById(R.id.status_tv);
            tv.setText(getApplicationContext().getString(R.string.text_DownloadFailedFor) + "\n" + backupMetadata.c());
            // Broadcasts 0, not -1, so the receiver shows 0% rather than "Error !".
            broadcastProgress(0, "Error!");
        }
    };


    /**
     * Reached only from the query listener when the mode is 2. Progress and the written file are
     * handled entirely by downloadCallback.
     */
    private void downloadBackup() {

        if (driveClient == null || driveResourceClient == null) {
            return;
        }
        SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
        pg.setProgress(0);
        TextView tv = (TextView) findViewById(R.id.progress_value_tv);
        tv.setText("0%");
        // Without a file from the search, the percent view shows "Error !" and no download starts.
        if (driveFile == null || driveFile.a() == null) {
            tv.setText("Error !");
            return;
        }


        tv = (TextView) findViewById(R.id.status_tv);
        tv.setText(getApplicationContext().getString(R.string.text_CheckingC) + "\n" + backupMetadata.c());


        // The flag value is passed as is, with downloadCallback receiving progress, contents and
        // failure.
        getDriveResourceClient().a(driveFile, 268435456, downloadCallback);


    }


    /**
     * Runs on every onStart. A stored account is reused only if the collection from k() holds both
     * b.b and b.c. Otherwise the sign-in intent is started with request code 0, which
     * onActivityResult handles.
     */
    protected void signIn() {
        TextView tv = (TextView) findViewById(R.id.status_tv);
        tv.setText(getApplicationContext().getString(R.string.text_LoggingIntoCd));
        Set requiredScopes = new HashSet<>(2);
        requiredScopes.add(b.b);
        requiredScopes.add(b.c);
        GoogleSignInAccount signInAccount = com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.k().containsAll(requiredScopes)) {
            TextView tv1 = (TextView) findViewById(R.id.status_tv);
            tv1.setText(getApplicationContext().getString(R.string.text_LoggedIntoCdasC) + ":\n" + signInAccount.f());
            // Mode 4 needs only a signed-in account. It returns RESULT_OK with the mode in "tt"
            // and finishes without querying the Drive.
            if (requestMode == 4) {
                Intent result = new Intent();
                result.putExtra("tt", requestMode);
                setResult(-1, result);
                finish();
                return;
            }
            onAccountSignedIn(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.f)
                            .requestScopes(b.b)
                            .requestScopes(b.c)
                            .build();
            startActivityForResult(com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), 0);
        }
    }

    // Looks up the backup file on the drive; mode 2 then downloads it, mode 3 uploads the local backup.
    protected void searchDriveForBackup(final int fm) {
        boolean hasConn = false;
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without an active connected network the status shows the no-network text and nothing is
        // queried.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            hasConn = true;
        }

        if (!hasConn) {
            TextView tv = (TextView) findViewById(R.id.status_tv);
            tv.setText(getApplicationContext().getString(R.string.text_NoNetworkConn));
            return;
        }

        // Clearing these makes driveFile == null mean "not found in this query", which the mode 3
        // branch relies on.
        driveFile = null;
        backupMetadata = null;
        h<com.google.android.gms.drive.g> appFolderTask = getDriveResourceClient().a();
        appFolderTask.a(new com.google.android.gms.d.e<com.google.android.gms.drive.g>() {
            @Override
            public void a(com.google.android.gms.drive.g driveFolder) {
            }
        });


        // The query is built with backupFileName as its value, so the listener below sees every
        // matching entry.
        com.google.android.gms.drive.query.c query =
                new com.google.android.gms.drive.query.c.a()
                        .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, backupFileName))
                        .a();
        final h<m> queryTask = getDriveResourceClient().a(query);
        queryTask.a(this, new com.google.android.gms.d.e<m>() {
            @Override
            public void a(m mdb) {
                // With no match, mode 2 shows the not-found text and stops. Mode 1 stops silently.
                // Mode 3 continues with driveFile null and so creates a new file.
                if (mdb.b() == 0 && fm == 2) {
                    TextView tv = (TextView) findViewById(R.id.status_tv);
                    tv.setText(getApplicationContext().getString(R.string.text_NoBcpFileFoundOnCd));
                }
                if ((mdb.b() == 0 && (fm == 2 || fm == 1))) {
                    return;
                }
                // With any match, the first entry becomes driveFile and backupMetadata. The status
                // shows its name followed by the modified time as day, short month name and year,
                // then the time in the device's 12- or 24-hour format.
                if ((fm == 2 || fm == 1 || fm == 3) && mdb.b() > 0) {
                    driveFile = mdb.b(0).a().a();
                    backupMetadata = mdb.b(0);
                    getDriveResourceClient().c(driveFile);
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(backupMetadata.b().getTime());
                    DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());
                    TextView tv = (TextView) findViewById(R.id.status_tv);
                    tv.setText(getApplicationContext().getString(R.string.text_CDBcpFileFoundC) + "\n" + backupMetadata.c()
                            + String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal) + "  " + dateFormat.format(backupMetadata.b())
                    );
                }
                if (fm == 3) {
                    if (mdb.b() > 0) {
                        // In mode 3, each match after the first, from index 1 up, is passed to
                        // dris.b() before the upload.
                        for (int i = 1; i < mdb.b(); i++) {
                            l metadata = mdb.b(i);
                            j dris = getDriveResourceClient();
                            h delTask = dris.b(metadata.a().c());
                        }
                    }
                    if (driveFile == null) {
                        uploadNewFile();
                    } else {
                        uploadToExistingFile();
                    }

                }
                if (fm == 2) {
                    downloadBackup();
                }
            }
        })
                .a(this, new com.google.android.gms.d.d() {
                    @Override
                    public void a(Exception e) {
                    }
                });
    }

    protected j getDriveResourceClient() {
        return driveResourceClient;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case 0:
                // The value -1 is Activity.RESULT_OK. When getAccountTask.b() is true the account
                // name is shown. Mode 4 returns its result after 100 ms, and other modes continue
                // to onAccountSignedIn.
                if (resultCode == -1) {
                    h<GoogleSignInAccount> getAccountTask =
                            com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (getAccountTask.b()) {
                        TextView tv = (TextView) findViewById(R.id.status_tv);
                        tv.setText(getApplicationContext().getString(R.string.text_LoggedIntoCdasC) + "\n"
                                + getAccountTask.d().e());
                        if (requestMode == 4) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Intent result = new Intent();
                                    result.putExtra("tt", requestMode);
                                    setResult(-1, result);
                                    finish();
                                }
                            }, 100);
                            return;
                        } else {
                            onAccountSignedIn(getAccountTask.d());
                        }
                    } else {
                        TextView tv = (TextView) findViewById(R.id.status_tv);
                        tv.setText(getApplicationContext().getString(R.string.text_LoggingIntoCdFailed));
                    }
                } else {

                    Log.e("XXX_ntbcp", "Sign-in failed 1");
                    TextView tv = (TextView) findViewById(R.id.status_tv);
                    tv.setText(getApplicationContext().getString(R.string.text_LoggingIntoCdFailed));
                    return;
                }
                break;

            case 1:
                if (resultCode == -1) {
                    DriveId driveId = (DriveId) data.getParcelableExtra("response_drive_id");
                    driveIdTask.a(driveId);
                } else {
                    driveIdTask.a(new RuntimeException("Unable to open file"));
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiHelper.applyDialogThemeFromPrefs(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_netdrive_bcp);
        // The name joins a prefix resource, the files directory name with all spaces removed, and
        // a suffix resource. Uploads and searches both use it.
        backupFileName = getApplicationContext().getString(R.string.text_CloudBackup_prefixA) +
                getApplicationContext().getString(R.string.app_defaultFilesDirName).replace(" ", "") +
                getApplicationContext().getString(R.string.text_bcp_zipFileSuffix);

        requestMode = getIntent().getIntExtra("tt", -1);
        // A missing "tt" extra closes the screen before any view or receiver is set up.
        if (requestMode == -1) {
            finish();
            return;
        }
        // Upload mode requires an "lbp" extra naming an existing regular file of at least 100
        // bytes. Otherwise the activity finishes.
        if (requestMode == 3) {
            Intent in = getIntent();
            if (!in.hasExtra("lbp")) {
                finish();
                return;
            }
            localBackupPath = in.getStringExtra("lbp");
            File lbpf = new File(localBackupPath);
            if (!lbpf.exists() || !lbpf.isFile() || lbpf.length() < 100) {
                finish();
                return;
            }
        }
        Intent in = getIntent();
        // Any mode may carry "lbp". For mode 3 this repeats the value already read above.
        if (in.hasExtra("lbp")) {
            localBackupPath = in.getStringExtra("lbp");
        }
        View btn = findViewById(R.id.cancel_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value 0 is Activity.RESULT_CANCELED.
                setResult(0);
                finish();
            }
        });
        // Registered here and removed in onDestroy, so broadcasts from downloadCallback reach the
        // views only while the activity exists.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(progressReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".ntd.du"));

        SeekBar pg = (SeekBar) findViewById(R.id.progress_sb);
        pg.setProgress(0);
        TextView tv = (TextView) findViewById(R.id.progress_value_tv);
        tv.setText("");
        View pgb = findViewById(R.id.progress_spinner);
        pgb.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver registered in onCreate, which must be removed before the
        // activity is destroyed.
        if (progressReceiver != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(progressReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the activity, or returning to it, starts a new sign-in and search.
        signIn();
    }
}
