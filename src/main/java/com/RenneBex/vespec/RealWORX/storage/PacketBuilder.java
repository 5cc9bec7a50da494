package com.RenneBex.vespec.RealWORX.storage;

import app.common.data.util.TextCodec;

import java.util.Arrays;

public final class PacketBuilder {
    // encodes both strings into a 256-byte buffer: the first at offset 0, the second at offset 128
    public static byte[] buildPayload(String first, String second) {
        byte[] data = new byte[256];
        Arrays.fill(data, (byte)0);

        // getBytes uses the platform default charset, so the byte count can exceed the character
        // count.
        byte[] firstData = TextCodec.encode(first).getBytes();
        byte[] secondData = TextCodec.encode(second).getBytes();

        // Each encoded string is cut to its 128-byte half. Unused bytes stay zero.
        System.arraycopy(firstData, 0, data, 0, Math.min(firstData.length, 128));
        System.arraycopy(secondData, 0, data, 128, Math.min(secondData.length, 128));

        return data;
    }
}
