package com.RenneBex.vespec.RealWORX.storage;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * channel keeps the index as signed decimal text, so bytes above 127 read as negative numbers.
 */
public class DeviceEntry implements Serializable {
    public final String channel;
    public final String name;

    public DeviceEntry(String name, byte index, boolean flag) {
        this.channel = String.valueOf(index);
        this.name = name;
    }

    public static ArrayList<DeviceEntry> parseEntries(byte[] data) {
        ArrayList<DeviceEntry> entries = new ArrayList<>();
        // header: data[2] is the message type, data[4] the entry count; each entry is
        // one index byte, one flag byte and a 20-byte name, starting at offset 6
        if (data.length >= 28 && data[2] == 0x14) {
            byte count = data[4];
            // Each entry takes 22 bytes after the 6-byte header, so 3 entries need 72 bytes. A
            // negative count passes this check, but the loop then runs zero times.
            if (data.length >= 22 * count + 6) {
                for (int i = 0, offset = 6; i < count; i++) {
                    byte index = data[offset++];
                    final boolean flag = data[offset++] == (byte)0x01;
                    byte[] ascii = new byte[20];
                    System.arraycopy(data, offset, ascii, 0, 20);
                    // trim() also drops NUL padding, since it strips every char at or below space.
                    String name = new String(ascii).trim();
                    offset += 20;
                    entries.add(new DeviceEntry(name, index, flag));
                }
            }
        }
        return entries;
    }
}
