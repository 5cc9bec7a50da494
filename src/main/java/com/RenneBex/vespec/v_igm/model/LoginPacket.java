/*
 * Builds the fixed-size login payloads SessionManager sends: the username fills the first 128
 * bytes and the password the next 128. Each is cut at 128 bytes or padded with zeros.
 */
package com.RenneBex.vespec.v_igm.model;

import lib.common.util.codec.ByteCodec;
import app.common.data.util.TextCodec;

import java.util.Arrays;

public final class LoginPacket {
    public static byte[] buildSignedLogin(String username, String password) {
        byte[] buffer = new byte[128 + 128 + 4];
        Arrays.fill(buffer, (byte) 0);
        byte[] userBytes = TextCodec.encode(username).getBytes();
        byte[] passBytes = TextCodec.encode(password).getBytes();
        System.arraycopy(userBytes, 0, buffer, 0, Math.min(userBytes.length, 128));
        System.arraycopy(passBytes, 0, buffer, 128, Math.min(passBytes.length, 128));
        // The 260-byte signed form sent as 8240 writes 3 at offset 256; bytes 257 to 259 stay
        // zero.
        ByteCodec.writeByte(buffer, 256, 3);
        return buffer;
    }

    public static byte[] buildLogin(String username, String password) {
        // The 256-byte form without a tail, sent as 8198 in answer to the server's 4145.
        byte[] buffer = new byte[128 + 128];
        Arrays.fill(buffer, (byte) 0);
        byte[] userBytes = TextCodec.encode(username).getBytes();
        byte[] passBytes = TextCodec.encode(password).getBytes();
        System.arraycopy(userBytes, 0, buffer, 0, Math.min(userBytes.length, 128));
        System.arraycopy(passBytes, 0, buffer, 128, Math.min(passBytes.length, 128));
        return buffer;
    }
}
