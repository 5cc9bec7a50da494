/*
 * Describes one recently used device port (host, name, device type, port, label and channel) and
 * parses a list of them from a ByteCodec-encoded buffer. It implements Serializable, so instances
 * can go through Java serialization.
 */
package com.RenneBex.vespec.v_igm.model;

import android.text.TextUtils;

import lib.common.util.codec.ByteCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 最近连接的设备信息
 */
public final class RecentPort implements Serializable{

    public final String host;
    public final String name;
    public final int port;
    public final String deviceType;
    public final String label;
    public final int channel;

    public RecentPort(String host, String name, String deviceType, int port, String label, int channel){
        this.host = host;
        this.name = name;
        this.port = port;
        this.deviceType = deviceType;
        this.label = label;
        this.channel = channel;
    }

    public static List<RecentPort> parseList(byte[] buffer){
        List<RecentPort> ports = new ArrayList<RecentPort>();
        try{
            String json = ByteCodec.decode(buffer);
            if(TextUtils.isEmpty(json)){
                return ports;
            }
            // Records are split on "\r\n" before fields are split on "\n"; splitting on "\n" first
            // would break every record at its line ending.
            String[] lines = json.split("\r\n");
            for(String line : lines){
                String[] arguments = line.split("\n");
                int size = arguments.length;
                String label = "NULL";
                // Fields arrive as name, host, port, device type, channel, then an optional label.
                // The label stays "NULL" unless there are exactly six fields.
                if(size == 6){
                    label = arguments[5];
                }
                try {
                    // A record with too few fields, or a non-numeric port or channel, throws here
                    // and is skipped, while the other records are still added.
                    ports.add(new RecentPort(arguments[1], arguments[0], arguments[3], Integer.parseInt(arguments[2]), label, Integer.parseInt(arguments[4])));
                } catch (RuntimeException e) {
                    e.printStackTrace(); // a bad record; the others still count
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ports;
    }

    @Override
    public String toString(){
        // The channel is shown one-based, so channel 0 prints as "(1)".
        return host + ", " + deviceType + ", " + label  + "(" + (channel+1) + ")";
    }
}
