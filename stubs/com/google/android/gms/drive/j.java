// Stand-in for the Drive API's DriveResourceClient (one-letter name as the app calls it): a small working Drive
// kept in a local folder. Each file is <id>.data (contents) and <id>.properties (title, mime type, starred,
// parent, modified and last-viewed times). Work is done at once; the returned tasks call their listeners on
// the main thread. Methods, as the app calls them:
//   a() getAppFolder, b() createContents, a(folder, changes, contents) createFile, a(file, mode) openFile,
//   a(file, mode, callback) openFile with progress callback, a(contents, changes) commitContents,
//   a(query) query, a(resource) getMetadata, b(resource) delete, c(file) addChangeSubscription,
//   i() getApplicationContext.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.d.h;
import com.google.android.gms.d.k;
import com.google.android.gms.drive.query.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Files live only in a local folder per account and nothing is sent to Drive's servers, unlike the
 * real client, whose created and committed files sync to the user's Drive.
 */
public class j {

    private static final String APP_FOLDER_ID = "appfolder";
    private static final String PARENT = "parent";
    private static final String MODIFIED = "modified";
    private static final String SUBSCRIBED = "subscribed";
    private static final Object LOCK = new Object();

    private final Context context;
    private final File root;

    j(Context context, File root) {
        this.context = context;
        this.root = root;
    }

    /** getApplicationContext */
    public Context i() {
        return context;
    }

    /** getAppFolder */
    public h<g> a() {
        try {
            ensureRoot();
        } catch (IOException ex) {
            return k.forException(ex);
        }
        return k.forResult(new g(new DriveId(APP_FOLDER_ID)));
    }

    /** createContents: new, empty, write-only contents for createFile. */
    public h<e> b() {
        try {
            return k.forResult(new e(newWorkFile(), null, e.MODE_WRITE_ONLY));
        } catch (IOException ex) {
            return k.forException(ex);
        }
    }

    /** createFile: the contents become a new file in the folder, with the given metadata. */
    public h<f> a(g parent, n changeSet, e contents) {
        synchronized (LOCK) {
            try {
                if (parent == null || contents == null) throw new IllegalArgumentException("parent and contents must not be null");
                if (contents.target != null || contents.isClosed()) throw new IllegalArgumentException("Only new, unused contents can create a file");
                contents.close();
                String id = UUID.randomUUID().toString();
                Files.move(contents.workFile.toPath(), dataFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
                Properties p = new Properties();
                p.setProperty(n.TITLE, "Untitled");
                p.setProperty(PARENT, parent.a().resourceId);
                apply(p, changeSet);
                p.setProperty(MODIFIED, String.valueOf(System.currentTimeMillis()));
                writeProperties(id, p);
                return k.forResult(new f(new DriveId(id)));
            } catch (Exception ex) {
                return k.forException(ex);
            }
        }
    }

    /** openFile: a working copy of the file's contents, opened in the given mode (ParcelFileDescriptor modes). */
    public h<e> a(f file, int mode) {
        try {
            return k.forResult(open(file, mode));
        } catch (Exception ex) {
            return k.forException(ex);
        }
    }

    /** openFile with a callback: reports the size as progress, then hands over the contents, on the main thread. */
    public h<com.google.android.gms.drive.a.f> a(f file, int mode, final com.google.android.gms.drive.a.g callback) {
        final com.google.android.gms.drive.a.f token = new com.google.android.gms.drive.a.f() {
        };
        Handler main = new Handler(Looper.getMainLooper());
        try {
            final e contents = open(file, mode);
            final long size = contents.workFile.length();
            main.post(new Runnable() {
                @Override
                public void run() {
                    // Progress is reported once, as the whole size, and only for a non-empty file,
                    // whereas the real client reports progress repeatedly while the download
                    // advances.
                    if (size > 0) callback.a(size, size);
                    callback.a(contents);
                }
            });
        } catch (final Exception ex) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.a(ex);
                }
            });
        }
        return k.forResult(token);
    }

    /** commitContents: the working copy replaces the file's contents; the changes are applied. */
    public h<Void> a(e contents, n changeSet) {
        synchronized (LOCK) {
            try {
                if (contents == null || contents.target == null) throw new IllegalArgumentException("Only contents opened from a file can be committed");
                if (contents.isClosed()) throw new IllegalStateException("DriveContents already closed.");
                if (contents.mode == e.MODE_READ_ONLY) throw new IllegalStateException("Cannot commit contents opened with MODE_READ_ONLY");
                String id = contents.target.resourceId;
                Properties p = readProperties(id);
                contents.close();
                Files.move(contents.workFile.toPath(), dataFile(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
                apply(p, changeSet);
                p.setProperty(MODIFIED, String.valueOf(System.currentTimeMillis()));
                writeProperties(id, p);
                return k.forResult(null);
            } catch (Exception ex) {
                return k.forException(ex);
            }
        }
    }

    /** query: the files whose metadata meet the query, newest first. */
    public h<m> a(c query) {
        synchronized (LOCK) {
            try {
                ensureRoot();
                List<l> found = new ArrayList<>();
                File[] files = root.listFiles();
                if (files != null) {
                    for (File pf : files) {
                        String name = pf.getName();
                        if (!name.endsWith(".properties")) continue;
                        String id = name.substring(0, name.length() - ".properties".length());
                        Properties p = readProperties(id);
                        Map<String, String> md = new HashMap<>();
                        for (String key : p.stringPropertyNames()) md.put(key, p.getProperty(key));
                        if (query == null || query.matches(md)) found.add(metadata(id, p));
                    }
                }
                Collections.sort(found, new Comparator<l>() {
                    @Override
                    public int compare(l x, l y) {
                        return y.b().compareTo(x.b());
                    }
                });
                return k.forResult(new m(found));
            } catch (Exception ex) {
                return k.forException(ex);
            }
        }
    }

    /** getMetadata */
    public h<l> a(DriveResource resource) {
        synchronized (LOCK) {
            try {
                String id = resource.a().resourceId;
                return k.forResult(metadata(id, readProperties(id)));
            } catch (Exception ex) {
                return k.forException(ex);
            }
        }
    }

    /** delete */
    public h<Void> b(DriveResource resource) {
        synchronized (LOCK) {
            try {
                String id = resource.a().resourceId;
                readProperties(id);
                if (!dataFile(id).delete() | !propertiesFile(id).delete()) throw new IOException("Could not delete " + id);
                return k.forResult(null);
            } catch (Exception ex) {
                return k.forException(ex);
            }
        }
    }

    /** addChangeSubscription: recorded on the file; the stand-in sends no change events. */
    public h<Void> c(f file) {
        synchronized (LOCK) {
            try {
                String id = file.a().resourceId;
                Properties p = readProperties(id);
                p.setProperty(SUBSCRIBED, "true");
                writeProperties(id, p);
                return k.forResult(null);
            } catch (Exception ex) {
                return k.forException(ex);
            }
        }
    }

    private e open(f file, int mode) throws IOException {
        if (mode != e.MODE_READ_ONLY && mode != e.MODE_WRITE_ONLY && mode != (e.MODE_READ_ONLY | e.MODE_WRITE_ONLY))
            throw new IllegalArgumentException("Invalid mode " + mode);
        synchronized (LOCK) {
            String id = file.a().resourceId;
            readProperties(id);
            File work = newWorkFile();
            if (mode != e.MODE_WRITE_ONLY) copy(dataFile(id), work);
            return new e(work, file.a(), mode);
        }
    }

    private static void apply(Properties p, n changeSet) {
        if (changeSet == null) return;
        for (Map.Entry<String, String> change : changeSet.changes.entrySet()) {
            if (change.getValue() != null) p.setProperty(change.getKey(), change.getValue());
        }
    }

    private static l metadata(String id, Properties p) {
        long modified = Long.parseLong(p.getProperty(MODIFIED, "0"));
        return new l(new DriveId(id), p.getProperty(n.TITLE, ""), new Date(modified));
    }

    private void ensureRoot() throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot create " + root);
    }

    private File newWorkFile() throws IOException {
        File dir = new File(root, ".contents");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        File work = new File(dir, UUID.randomUUID().toString());
        if (!work.createNewFile()) throw new IOException("Cannot create " + work);
        return work;
    }

    private File dataFile(String id) {
        return new File(root, id + ".data");
    }

    private File propertiesFile(String id) {
        return new File(root, id + ".properties");
    }

    private Properties readProperties(String id) throws IOException {
        File pf = propertiesFile(id);
        // The app folder has no properties file here, so getMetadata on the app folder fails with
        // FileNotFoundException, whereas the real client returns metadata for the app folder.
        if (APP_FOLDER_ID.equals(id) || !pf.isFile()) throw new FileNotFoundException("No such Drive file: " + id);
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(pf)) {
            p.load(in);
        }
        return p;
    }

    private void writeProperties(String id, Properties p) throws IOException {
        ensureRoot();
        try (OutputStream out = new FileOutputStream(propertiesFile(id))) {
            p.store(out, null);
        }
    }

    private static void copy(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
