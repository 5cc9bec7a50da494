/*
 * Decodes a ByteCodec buffer with the text "name\nport" into a device name and an int port; any
 * parts after the second are ignored.
 */
package com.RenneBex.vespec.v_igm.model;

import android.text.TextUtils;

import lib.common.util.codec.ByteCodec;

/**
 * 设备名称和端口信息
 */
public final class NamePortInfo {

    public final String name;	//设备名
    public final int port;		//端口

    private NamePortInfo(String name, int port){
        this.name = name;
        this.port = port;
    }

    public static NamePortInfo decode(byte[] buf){
        try{
            String s = ByteCodec.decode(buf);
            // Returns null for empty text. A missing port part, a non-numeric port, or a decode
            // error throws and is caught, so the result is also null.
            if(TextUtils.isEmpty(s)){
                return null;
            }
            String[] arr = s.split("\n");
            return new NamePortInfo(arr[0], Integer.parseInt(arr[1]));
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
