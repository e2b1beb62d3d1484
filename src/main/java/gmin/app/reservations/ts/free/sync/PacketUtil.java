/*
 * Reads and writes the shared packet header: byte 0 holds the type and bytes 1 to 8 hold a long.
 * Every packet passed in must therefore be at least 9 bytes long.
 */
package gmin.app.reservations.ts.free.sync;

import java.nio.ByteBuffer;

public class PacketUtil {


    public static byte getType(byte[] packet) {
        return packet[0];
    }

    public static void writeType(byte type, byte[] packet) {
        packet[0] = type;
    }

    public static void writeLong(long value, byte[] packet) {
        // ByteBuffer is big-endian by default, so 2000 is stored as 00 00 00 00 00 00 07 D0.
        byte[] intBytes = ByteBuffer.allocate(8).putLong(value).array();

        for (int i = 0; i < 8; i++) {
            packet[i + 1] = intBytes[i];
        }
    }

    public static long readLong(byte[] packet) {
        byte[] longBytes = new byte[8];

        for (int i = 0; i < 8; i++) {
            longBytes[i] = packet[i + 1];
        }

        return ByteBuffer.wrap(longBytes).getLong();
    }


}
