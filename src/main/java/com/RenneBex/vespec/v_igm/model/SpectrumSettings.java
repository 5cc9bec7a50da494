/*
 * Holds the sweep parameters for a spectrum stream and keeps them as six text lines in one file
 * under a given directory. It also turns them into the 74 header and 80 settings payloads that
 * SpectrumManager.startSpectrum sends. The default constructor reads the current spectrum mode, so
 * the end frequency starts at that mode's getMaxFrequency value.
 */
package com.RenneBex.vespec.v_igm.model;

import lib.common.util.codec.ByteCodec;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class SpectrumSettings {
    /**
     * Each index maps to itself, so load() accepts exactly these indices, and any other value
     * throws inside its catch.
     */
    public static final int[] rbwValues = {0, 1, 2};
    public static final int[] attenValues = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    public static final int[] unitValues = {0, 1};
    public int attenIndex = 0;
    public float startFrequency = 5f;
    public float endFrequency = 65f;
    public int rbwIndex = 1;
    public float dwell = 0.12f;
    public int unit = 0;

    public SpectrumSettings() {
        // Adjusting the end frequency based on the spectrum mode
        if (SpectrumManager.getInstance().spectrumMode == 1 || SpectrumManager.getInstance().spectrumMode == 3) {
            endFrequency = 85f;
        } else if (SpectrumManager.getInstance().spectrumMode == 4 || SpectrumManager.getInstance().spectrumMode == 5) {
            endFrequency = 245f;
        }
    }

    public SpectrumSettings(int attenIndex, float start, float end, int rbwIndex, float dwell) {
        this.attenIndex = attenIndex;
        startFrequency = start;
        endFrequency = end;
        this.rbwIndex = rbwIndex;
        this.dwell = dwell;
    }

    public static SpectrumSettings load(String dir) {
        SpectrumSettings settings = new SpectrumSettings();
        File file = new File(dir, "VeEx_spectrum.data");
        if(!file.exists()) {
            return settings;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line  = reader.readLine();
            if(line == null) return settings;
            // Lines are read in the order save() writes them. If the file ends early, the
            // remaining fields keep their defaults.
            settings.attenIndex = attenValues[Integer.parseInt(line)];

            line = reader.readLine();
            if(line == null) return settings;
            settings.startFrequency = Float.parseFloat(line);

            line = reader.readLine();
            if(line == null) return settings;
            settings.endFrequency = Float.parseFloat(line);

            line = reader.readLine();
            if(line == null) return settings;
            settings.rbwIndex = rbwValues[Integer.parseInt(line)];

            line = reader.readLine();
            if(line == null) return settings;
            settings.dwell = Float.parseFloat(line);

            line = reader.readLine();
            if(line == null) return settings;
            settings.unit = unitValues[Integer.parseInt(line)];
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return settings;
    }

    public static void save(SpectrumSettings settings, String dir) {
        File file = new File(dir, "VeEx_spectrum.data");
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(file);
            writer.println(settings.attenIndex);
            writer.println(settings.startFrequency);
            writer.println(settings.endFrequency);
            writer.println(settings.rbwIndex);
            writer.println(settings.dwell);
            writer.println(settings.unit);
        } catch(Exception ex) {
            ex.printStackTrace();
        } finally {
            if(writer != null) {
                writer.close();
            }
        }
    }

    public float getAttenuation() {
        // Steps of 5: index 3 gives 15.
        return attenIndex * 5;
    }

    public byte[] toHeaderBytes(int channel) {
        // The attenuation is cast to a byte and then doubled: index 3 gives 15 and then 30, and
        // index 10 gives 100.
        return new byte[] {(byte) channel, (byte) ((byte) getAttenuation() * 2)};
    }

    public float getRbw() {
        // Index 0 gives 125, index 2 gives 1000, and any other index gives 330.
        switch(rbwIndex) {
            case 0:
                return 125f;
            case 2:
                return 1000f;
            default:
                return 330f;
        }
    }

    public byte[] toPacketBytes(int channel) {
        // A 16-byte payload: byte 0 is the channel, bytes 4 to 11 hold the start and end
        // frequencies scaled by a million (5 becomes 5000000), and bytes 12 and 13 both hold
        // rbwIndex. Bytes 1 to 3 and 15 stay zero.
        byte[] buffer = new byte[((5 * 3) + 1)];
        buffer[0] = (byte) (channel & 0xFF);
        ByteCodec.writeInt(buffer, 4, (int) (startFrequency * 1E6f), true);
        ByteCodec.writeInt(buffer, 8, (int) (endFrequency * 1E6f), true);
        buffer[12] = buffer[13] = (byte) rbwIndex;
        // The dwell is scaled by 100 less one, so the default 0.12 maps to 11.
        buffer[14] = (byte) (dwell * 100f - 1);
        return buffer;
    }
}
