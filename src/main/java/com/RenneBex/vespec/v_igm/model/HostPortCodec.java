/*
 * Joins host and port as "host\nport" and turns that text into bytes with ByteCodec.encode.
 */
package com.RenneBex.vespec.v_igm.model;

import lib.common.util.codec.ByteCodec;

/**
 * 编码服务器地址和端口
 *
 */
public final class HostPortCodec {

    public static byte[] encode(String host, int port){
        String s = host + "\n" + port;
        return ByteCodec.encode(s);
    }

}
