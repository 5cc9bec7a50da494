/*
 * Joins name and ip with a newline and turns the text into bytes through ByteCodec.encode.
 */
package com.RenneBex.vespec.v_igm.model;

import lib.common.util.codec.ByteCodec;

public final class StringPairEncoder{

    public static byte[] encode(String name, String ip){
        String s = name + "\n" + ip;
        return ByteCodec.encode(s);
    }

}
