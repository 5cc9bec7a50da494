/*
 * Builds and parses a 32-byte header: a 16-byte signature block at offset 0, up to 8 tag bytes at
 * 16, a payload length int at 24 and a command int at 28. buildHeader takes its array from a
 * static pool, and recycleBuffer returns arrays to that pool keyed by their length. Each reader
 * and verifier throws IllegalArgumentException on a null array or one shorter than 32 before
 * reading any offset.
 */
package app.update.discovery;

import lib.common.util.codec.ByteCodec;
import lib.common.util.codec.SizedBufferPool;

public final class HeaderCodec {
    /**
     * One static pool is shared by every caller, so all buildHeader and recycleBuffer calls go
     * through it.
     */
    private static SizedBufferPool<byte[]> bufferPool = new SizedBufferPool<byte[]>(100);

    public static byte[] buildHeader(byte[] tagBytes, int payloadLen, int command, byte[] sign) {
        // Nothing here clears the array, so any field not written below keeps whatever bytes the
        // array already held.
        byte[] buffer = bufferPool.obtain(32);
        if(buffer == null) {
            buffer = new byte[32];
        }

        // The signature block is copied only when sign is exactly 16 bytes long; otherwise bytes
        // 0-15 are left untouched.
        if(sign != null && sign.length == 16) {
            System.arraycopy(sign, 0, buffer, 0, 16);
        }

        if(tagBytes != null) {
            // The tag is cut to 8 bytes. A 5-byte tag fills bytes 16-20 and leaves 21-23 as they
            // were.
            int len = Math.min(tagBytes.length, 8);
            for (int i = 0; i < len; i++) {
                buffer[i + 16] = tagBytes[i];
            }
        }

        ByteCodec.writeInt(buffer, 24, payloadLen);
        ByteCodec.writeInt(buffer, 28, command);

        return buffer;
    }

    public static int getPayloadLength(byte[] headerData) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        } else if (headerData.length < 32) {
            throw new IllegalArgumentException("headerData must be 32 bytes");
        }

        return ByteCodec.readInt(headerData, 24);
    }

    public static int getCommand(byte[] headerData) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        } else if (headerData.length < 32) {
            throw new IllegalArgumentException("headerData must be 32 bytes");
        }

        return ByteCodec.readInt(headerData, 28);
    }

    public static void recycleBuffer(byte[] buffer) {
        if(buffer == null) {
            return;
        }

        // The array is recycled under its own length, which is the size key that buildHeader asks
        // for (32).
        bufferPool.recycle(buffer.length, buffer);
    }

    public static boolean verifyTag(byte[] headerData, byte[] expected) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        } else if (headerData.length < 32) {
            throw new IllegalArgumentException("headerData must be 32 bytes");
        }

        if (expected == null) {
            return false;
        } else if(headerData[16] == 0) {
            return false;
        }

        // Only min(expected.length, 8) bytes are compared. A 5-byte expected tag matches any
        // header whose bytes 16-20 equal it, whatever bytes 21-23 hold.
        int len = Math.min(expected.length, 8);
        for (int i = 0; i < len; i++) {
            if(headerData[16 + i] != expected[i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean verifySignature(byte[] headerData, byte[] md5) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        } else if (headerData.length < 32) {
            throw new IllegalArgumentException("headerData must be 32 bytes");
        }

        if (md5 == null) {
            return false;
        } else if(md5.length != 16) {
            return false;
        }

        // All 16 bytes of md5 must equal header bytes 0-15, and an md5 of any other length has
        // already failed.
        for (int i = 0; i < 16; i++) {
            if(headerData[i] != md5[i]) {
                return false;
            }
        }

        return true;
    }

    public static byte[] copyHeaderPrefix(byte[] headerData, byte[] refBuffer) {
        if (headerData == null) {
            throw new IllegalArgumentException("headerData can not be null");
        } else if (headerData.length < 32) {
            throw new IllegalArgumentException("headerData must be 32 bytes");
        }

        if(refBuffer == null) {
            return null;
        } else if(refBuffer.length != 16) {
            return null;
        }

        // refBuffer is changed in place and returned, so the caller's array now holds the header's
        // signature block.
        System.arraycopy(headerData, 0, refBuffer, 0, 16);

        return refBuffer;
    }
}
