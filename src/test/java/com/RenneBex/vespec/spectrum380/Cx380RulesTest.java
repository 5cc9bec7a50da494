package com.RenneBex.vespec.spectrum380;

import com.RenneBex.vespec.spectrum380.sweep.Spectrum;
import com.RenneBex.vespec.spectrum380.sweep.SpectrumSettings;

import org.junit.Test;

import lib.common.util.codec.ByteCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules the CX380 jobs rest on: how settings go to the device and how its frames are read. */
public class Cx380RulesTest {

    @Test
    public void settingsEncoding() {
        // low, high, rate -> centre, bucket, rate code
        float[][] cases = {
                { 5, 50, 30, 27500000, 180000, 0 },       // 45 MHz span: 180 kHz buckets
                { 0, 48, 1000, 24000000, 190000, 3 },     // 120 buckets reach the centre: one step down
                { 1, 2, 300, 1500000, 10000, 2 },         // narrow span: the 10 kHz floor
                { 0, 1200, 100, 600000000, 4170000, 1 },  // the 4.17 MHz cap
                { 100, 100, 100, 100000000, 10000, 6 },   // zero span: codes 4..7
        };
        for (float[] c : cases) {
            SpectrumSettings s = new SpectrumSettings(7, c[0], c[1], 2, 1, (int) c[2]);
            byte[] h = s.toHeader();
            assertEquals((int) c[3], ByteCodec.readInt(h, 0, false));
            assertEquals((int) c[4], ByteCodec.readInt(h, 4, false));
            assertArrayEquals(new byte[] { 2, (byte) c[5], 0, 1, 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(h, 8, 16));
            assertArrayEquals(new byte[] { 70 }, s.encodeScale());
            assertArrayEquals(new byte[] { 1 }, s.encodeStep());
        }
    }

    @Test
    public void frameParsing() {
        // window 0: high byte first, one value a sample; atten code 20 puts the floor at -25 dBmV
        Spectrum s = Spectrum.parse(frame(20, 0, 0x0F, 0x80, 0x00, 0xC8, 0xFB, 0x50));
        assertArrayEquals(new float[] { 39.68f, 2f, -12f }, s.values, 0.001f);
        assertEquals(2, s.settings.scaleIndex);
        assertEquals(300, s.settings.rate);
        // window 4: low byte first, seven points between samples
        s = Spectrum.parse(frame(0, 4, 0xC8, 0x00, 0xE8, 0x03));
        assertEquals(9, s.values.length);
        assertEquals(2f, s.values[0], 0.001f);
        assertEquals(6f, s.values[4], 0.5f); // halfway, give or take the 0.5 jitter
        assertEquals(10f, s.values[8], 0.001f);
        // no samples, fewer bytes than the count, a window outside the table
        byte[] empty = frame(0, 0);
        assertNull(Spectrum.parse(empty));
        byte[] shortFrame = frame(0, 0, 1, 2);
        ByteCodec.writeInt(shortFrame, 28, 2, false);
        assertNull(Spectrum.parse(shortFrame));
        assertNull(Spectrum.parse(frame(0, 5, 1, 2)));
    }

    /** A 0xB4 payload: atten code, window, rate code 2 and the sample bytes as given. */
    private static byte[] frame(int atten, int window, int... samples) {
        byte[] f = new byte[32 + samples.length];
        f[0] = (byte) atten;
        f[12] = (byte) window;
        f[13] = 2;
        ByteCodec.writeInt(f, 28, samples.length / 2, false);
        for (int i = 0; i < samples.length; i++) {
            f[32 + i] = (byte) samples[i];
        }
        return f;
    }
}
