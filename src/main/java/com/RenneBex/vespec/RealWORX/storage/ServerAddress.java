/*
 * Parses a decoded byte payload into a host and port.
 */
package com.RenneBex.vespec.RealWORX.storage;

import android.text.TextUtils;

import lib.common.util.codec.ByteCodec;

public final class ServerAddress {
    public final String host;
    public final int port;

    private ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The text's first line is the host and the second is the port; empty text, a missing line or
     * a non-numeric port gives null.
     */
    public static ServerAddress parse(byte[] data) {
        try {
            String str = ByteCodec.decode(data);
            if (!TextUtils.isEmpty(str)) {
                String[] arr = str.split("\n");
                return new ServerAddress(arr[0], Integer.parseInt(arr[1]));
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
}
