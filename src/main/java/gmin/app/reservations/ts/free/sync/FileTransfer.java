/*
 * Moves one file at a time over a packet link. The sending side calls openForRead, then
 * buildHeader, then readChunk until it returns null. The receiving side calls openForWrite with
 * the announced size, then writeChunk for each data packet. Every packet has a type in byte 0 and
 * a long in bytes 1 to 8, written through PacketUtil, with the payload from offset 9. The file,
 * stream, position and total fields carry the state between these calls, so one instance handles
 * one transfer at a time.
 */
package gmin.app.reservations.ts.free.sync;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileTransfer {

    InputStream input = null;
    OutputStream output = null;
    File file = null;

    /**
     * Both start at -1. A successful open resets position to 0, and only openForWrite sets total.
     */
    long position = -1;
    long total = -1;

    public FileTransfer() {
        // no job
    }

    //API
    //open a file for reading
    public int openForRead(String path_) {
        // Closing any earlier read stream first lets one instance be reused for several files in
        // turn.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                //do nothing
            }
            input = null;
        }

        if (path_ == null) {
            return -1;
        }

        // file is assigned before the checks below. After a -1 for a missing, unreadable or
        // zero-length path, getPath, getName and getSize still report that path.
        file = new File(path_);

        if (!file.exists()) {
            return -1;
        }

        if (!file.canRead()) {
            return -1;
        }

        if (file.length() == 0) {
            return -1;
        }

        try {
            input = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            file = null;
            return -1;
        }

        //reset a consistent state
        position = 0;

        return 1;
    }

    //API
    //open a file for writing
    public int openForWrite(String path_, long fileSize_) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                //do nothing
            }
            output = null;
        }

        if (path_ == null) {
            return -1;
        }

        file = new File(path_);
        //create parent directories
        String parent = file.getAbsoluteFile().getParent();

        // getParent returns null only when the absolute path has no parent component, such as the
        // root.
        if (parent==null) {
            return -1;
        }

        File parentDir = new File(parent);

        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        //create file
        try {
            // The result of createNewFile is not checked, because canWrite below fails if the file
            // still does not exist. An existing file is truncated when the output stream opens.
            file.createNewFile();
        } catch (IOException e) {
            // ignored, checked below
        }

        if (file == null) {
            return -1;
        }

        if (!file.canWrite()) {
            return -1;
        }

        // total is the byte count announced by the sender, and writeChunk compares position
        // against it to find the last packet.
        total = fileSize_;

        //reset a consistent state
        position = 0;

        try {
            output = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            file = null;
            return -1;
        }

        return 1;
    }

    //API
    //returns:
    //-1, file can't be written
    //0, more to be sent
    //5, file complete
    public synchronized int writeChunk(byte[] packet, int packetSize) {
        if (file == null) {
            return -1;
        }

        if (output == null) {
            return -1;
        }

        try {
            // Offset 9 skips the type byte and the eight-byte long, so a 959-byte packet writes
            // 950 payload bytes.
            output.write(packet, 9, packetSize - 9);
            output.flush();
        } catch (IOException e) {
            return -1;
        }

        position += packetSize - 9;

        // Example: with total 2000, packets carrying 950, 950 and 100 payload bytes move position
        // to 950, 1900 and 2000. Only the third packet closes the stream and returns 5.
        if (position >= total) {
            try {
                output.close();
                return 5;
            } catch (IOException e) {
                return -1;
            }
        }

        return 0;
    }

    //API
    public String getPath() {
        if (file == null)
            return null;

        return file.getAbsolutePath();
    }

    //API
    public String getName() {
        if (file == null)
            return null;

        return file.getName();
    }

    //API
    public ArrayList<String> listFiles(String path) {
        ArrayList<String> files = new ArrayList<>();

        if (path == null)
            return files;

        if (path.length() == 0)
            return files;

        File dir = new File(path);

        if (!dir.isDirectory())
            return files;

        File[] list = dir.listFiles();

        if (list == null)
            return files;

        // Only the top level is listed, and readable subdirectories are returned as paths too.
        for (File file : list) {
            if (!file.canRead())
                continue;

            // matches needs the whole name to fit, and the digits may be absent, so names such as
            // t12_a.jpg or t_x are skipped.
            if (file.getName().matches("^t[0-9]*_.*"))
                continue;

            files.add(file.getAbsolutePath());
        }

        return files;
    }

    //API
    public long getSize() {
        if (file == null)
            return -1;

        return file.length();
    }

    //API
    public String encodeBase64(String text) {
        // NO_WRAP keeps the output on one line with no trailing newline. The text becomes bytes in
        // the platform default charset.
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    //API
    public long getPosition() {
        if (file == null)
            return -1;

        return position;
    }

    //API
    public long getTotal() {
        if (file == null)
            return -1;

        return total;
    }

    //API
    public byte[] buildHeader() {
        if (file == null)
            return null;

        if (input == null)
            return null;

        //encode the name as base64
        String name = encodeBase64(getName());

        // Base64 turns every 3 bytes into 4. A name of 711 bytes (948 encoded) passes, while 712
        // bytes (952 encoded) returns null.
        if (name.getBytes().length > 950)
            return null;

        // The header packet holds type 5, the file length in bytes 1 to 8, and the encoded name
        // from byte 9.
        byte[] packet = new byte[9+name.getBytes().length];

        //set type
        PacketUtil.writeType((byte) 5, packet);

        //write size
        PacketUtil.writeLong(getSize(), packet);

        //write name
        for (int i = 0; i < name.getBytes().length; i++) {
            packet[9 + i] = name.getBytes()[i];
        }

        return packet;
    }

    //API
    public byte[] readChunk() {
        if (file == null)
            return null;

        if (input == null)
            return null;

        // Each data packet carries at most 950 payload bytes, the same bound as the header name.
        byte[] buffer = new byte[950];

        //read chunk
        int n = 0;

        try {
            n = input.read(buffer);
        } catch (IOException e) {
            return null;
        }

        //eof
        if (n <= 0) {
            try {
                input.close();
            } catch (IOException e) {
                //do nothing
            }
            return null;
        }

        //last chunk
        if (n < 950) {
            try {
                input.close();
            } catch (IOException e) {
                //do nothing
            }
        }

        // The data packet holds type 6, the running byte count in bytes 1 to 8, then n payload
        // bytes. For a 2000-byte file the counts are 950, 1900 and 2000.
        byte[] packet = new byte[9+n];

        for (int i = 0; i < n; i++) {
            packet[9 + i] = buffer[i];
        }

        //update
        position += n;

        //set type
        PacketUtil.writeType((byte) 6, packet);

        //write progress
        PacketUtil.writeLong(position, packet);

        return packet;
    }
}
