// Stand-in for the Drive API's DriveContents (one-letter name as the app calls it): a working copy of one file's
// contents in the local Drive stand-in. c() = getParcelFileDescriptor, d() = getInputStream (read-only contents),
// e() = getOutputStream (write-only contents). Committing or creating a file moves the working copy into place.
package com.google.android.gms.drive;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class e {

    static final int MODE_READ_ONLY = ParcelFileDescriptor.MODE_READ_ONLY;
    static final int MODE_WRITE_ONLY = ParcelFileDescriptor.MODE_WRITE_ONLY;

    final File workFile;
    /** The file these contents belong to; null for new contents (createContents). */
    final DriveId target;
    final int mode;
    private ParcelFileDescriptor descriptor;
    private boolean closed;

    e(File workFile, DriveId target, int mode) {
        this.workFile = workFile;
        this.target = target;
        this.mode = mode;
    }

    /** getParcelFileDescriptor */
    public synchronized ParcelFileDescriptor c() {
        checkOpen();
        if (descriptor == null) {
            int pfdMode = mode == MODE_READ_ONLY ? mode : (mode | ParcelFileDescriptor.MODE_CREATE);
            try {
                descriptor = ParcelFileDescriptor.open(workFile, pfdMode);
            } catch (FileNotFoundException ex) {
                throw new IllegalStateException("Contents are not available", ex);
            }
        }
        return descriptor;
    }

    /** getInputStream */
    public synchronized InputStream d() {
        checkOpen();
        if (mode != MODE_READ_ONLY) throw new IllegalStateException("getInputStream() can only be used with contents opened with MODE_READ_ONLY.");
        try {
            return new FileInputStream(workFile);
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("Contents are not available", ex);
        }
    }

    /** getOutputStream */
    public synchronized OutputStream e() {
        checkOpen();
        if (mode != MODE_WRITE_ONLY) throw new IllegalStateException("getOutputStream() can only be used with contents opened with MODE_WRITE_ONLY.");
        try {
            return new FileOutputStream(workFile);
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("Contents are not available", ex);
        }
    }

    private void checkOpen() {
        if (closed) throw new IllegalStateException("DriveContents already closed.");
    }

    /** Ends the use of these contents (after a commit or a create). */
    synchronized void close() {
        if (closed) return;
        closed = true;
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException | RuntimeException ignored) {
                // A host JVM without "--add-opens java.base/java.io" cannot close it (Robolectric on Java 17).
            }
        }
    }

    synchronized boolean isClosed() {
        return closed;
    }
}
