package lib.common.util.codec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte helpers shared by both ends of every socket. A boolean argument true means big-endian;
 * the forms without it are big-endian too. Text is UTF-8.
 */
public final class ByteCodec {
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String decode(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    public static byte[] encodeInt(int value, boolean bigEndian) {
        byte[] data = new byte[4];
        writeInt(data, 0, value, bigEndian);
        return data;
    }

    public static int readInt(byte[] data, int offset) {
        return readInt(data, offset, true);
    }

    public static int readInt(byte[] data, int offset, boolean bigEndian) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value |= (data[offset + (bigEndian ? i : 3 - i)] & 0xFF) << (24 - 8 * i);
        }
        return value;
    }

    public static void writeInt(byte[] data, int offset, int value) {
        writeInt(data, offset, value, true);
    }

    public static void writeInt(byte[] data, int offset, int value, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            data[offset + (bigEndian ? i : 3 - i)] = (byte) (value >>> (24 - 8 * i));
        }
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static short readShort(byte[] data, int offset) {
        return (short) readUnsignedShort(data, offset);
    }

    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static long readLong(byte[] data, int offset) {
        return ((long) readInt(data, offset) << 32) | (readInt(data, offset + 4) & 0xFFFFFFFFL);
    }

    /** The 16-byte MD5 of len bytes from off. */
    public static byte[] digest(byte[] data, int off, int len) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, off, len);
            return md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
