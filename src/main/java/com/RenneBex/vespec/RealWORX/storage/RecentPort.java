/*
 * Describes a recently used port, built from a decoded byte payload, and renders it for display
 * with a one-based position.
 */
package com.RenneBex.vespec.RealWORX.storage;

import android.text.TextUtils;

import lib.common.util.codec.ByteCodec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class RecentPort implements Serializable{
    public final String name;
    public final int position;
    public final String pcName;
    public final String address;

    public RecentPort(String model, String sn, String address, int networkControllerChannel, String pcName, int portPosition) {
        this.name = model;
        this.address = address;
        this.pcName = pcName;
        this.position = portPosition;
    }

    public static List<RecentPort> parse(byte[] data) {
        List<RecentPort> ports = new ArrayList<RecentPort>();
        try {
            String s = ByteCodec.decode(data);
            if (!TextUtils.isEmpty(s)) {
                // The decoded text holds one entry per "\r\n", each with six "\n"-separated fields
                // read as sn, model, channel, address, position and PC name; a short entry or a
                // bad number ends parsing and returns the entries built so far.
                String[] ent = s.split("\r\n");
                for (String e : ent) {
                    String [] t = e.split("\n");
                    ports.add(new RecentPort(t[1], t[0], t[3], Integer.parseInt(t[2]), t[5], Integer.parseInt(t[4])));
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return ports;
    }

    @Override
    public String toString(){
        // Position 0 is shown as "(1)".
        return name + ", " + address + ", " + pcName + "(" + (position + 1) + ")";
    }
}
