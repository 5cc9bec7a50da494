/*
 * Decodes a ByteCodec buffer holding "name\nport" into a name and an int port. Example:
 * "Lab\n5000" gives name Lab and port 5000.
 */
package com.RenneBex.vespec.v_igm.model;

import android.text.TextUtils;

import lib.common.util.codec.ByteCodec;

/**
 * 设备名和端口
 */
public final class NamePort{

    public final String name;	//设备名
    public final int port;		//端口

    private NamePort(String name, int port){
        this.name = name;
        this.port = port;
    }

    public static NamePort decode(byte[] buf){
        try{
            String s = ByteCodec.decode(buf);
            // Returns null for empty text. A missing second part, a non-numeric port, or a decode
            // failure throws and is caught below, also giving null.
            if(TextUtils.isEmpty(s)){
                return null;
            }
            String[] arr = s.split("\n");
            return new NamePort(arr[0], Integer.parseInt(arr[1]));
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
