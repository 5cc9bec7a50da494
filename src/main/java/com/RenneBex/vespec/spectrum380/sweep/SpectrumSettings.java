/*
 * Holds the sweep settings for a trace and turns them into device commands and a line-per-field
 * file. toHeader builds the 16-byte command from the fields, using computeBucket for the
 * resolution value and getRateCode for the rate byte. load and save use the same fixed order of
 * seven lines, so the two must change together. Fields that load cannot read keep their defaults.
 */
package com.RenneBex.vespec.spectrum380.sweep;

import lib.common.util.codec.ByteCodec;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class SpectrumSettings {
    public static final int[] windowTable = { 0, 1, 2, 3, 4};
    public static final int[] stepTable = { 0, 1, 2, 3};
    public static final int[] scaleTable = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    /**
     * Entries 0 to 3 are the rates getRateCode encodes when low and high differ, and entries 4 to
     * 7 are the rates it encodes when low equals high.
     */
    public static final int[] rateTable = { 30, 100, 300, 1000, 10, 30, 100, 300 };
    public static final int[] unitTable = { 0, 1 };

    public int scaleIndex = 0;
    /**
     * low and high are in MHz, since toHeader multiplies by 500000 and 1000000 to get Hz.
     */
    public float low = 5f;
    public float high = 50f;
    public int windowIndex = 3;
    public int stepIndex = 3;
    public int rate = 30;
    public int unit = 0;

    public SpectrumSettings() {}
    public SpectrumSettings(int scaleIndex, float low, float high, int windowIndex, int stepIndex, int rate) {
        this.scaleIndex = scaleIndex;
        this.low = low;
        this.high = high;
        this.windowIndex = windowIndex;
        this.stepIndex = stepIndex;
        this.rate = rate;
    }
    public float getWindow() {
        switch (windowIndex) {
            case 0:
                return 10;
            case 1:
                return 30;
            case 2:
                return 100;
            case 4:
                return 1000;
            default:
                // Index 3 and any index not listed give 300.
                return 300;
        }
    }

    public float getScale() {
        // Indices 0 to 10 give 0 to 50 in steps of 5.
        return scaleIndex*5;
    }
    public float getStep() {
        switch (stepIndex) {
            case 0:
                return 1000;
            case 2:
                return 10;
            case 3:
                return .1f;
            // Index 1 and any index not listed give 100.
            default:
                return 100;
        }
    }
    public byte getRateCode(){
        // A zero span (low equals high) uses codes 4 to 7, and any other span uses codes 0 to 3. A
        // rate missing from the chosen group ends at the final return of 0x00.
        if (low == high) {
            switch (rate) {
                case 10:
                    return 0x04;
                case 30:
                    return 0x05;
                case 100:
                    return 0x06;
                case 300:
                    return 0x07;
            }
        } else {
            switch (rate) {
                case 30:
                    return 0x00;
                case 100:
                    return 0x01;
                case 300:
                    return 0x02;
                case 1000:
                    return 0x03;
            }
        }
        return 0x00;
    }
    /**
     * compute the bucket from the span.
     * @param span    the span of the spectrum in Hz.
     * @param center  the center frequency of the spectrum in Hz.
     * @return  the bucket value, between 10000 and 4170000.
     */
    public int computeBucket(int span, int center){
        // Integer division: span 45000000 gives 45000000/2400000 = 18, so index 17 and bucket
        // 180000. Any span under 2400000 gives index -1, and the bucket is then clamped up to
        // 10000.
        int index = span / 2400000 - 1;
        int bucket = 0;
        if (index >= 0) {
            bucket = (index + 1) * 10000;
            // With center 27500000, 27500000 - 180000*120 = 5900000 > 0, so 180000 is kept. The
            // bucket drops by 10000 only when bucket*120 reaches the center.
            if(center - bucket*120 <= 0)
                bucket-=10000;
        }
        if(bucket < 10000)
            bucket = 10000;     //최저 10KHz 버켓으로 지정
        if(bucket > 4170000)    //최대 4.17MHz 
            bucket = 4170000;
        return bucket;
    }
    /**
     * encode the configuration to header command (16byte).
     * header construction
     * -----------------------------------------------------------------------------------------
     * | center(0~3) | bucket(4~7) | window(8) | rate(9) | unused(10) | step(11) | unused(12~15)
     * -----------------------------------------------------------------------------------------
     *
     * @return the binary header.
     */
    public byte[] toHeader(){
        byte[] header = new byte[16];
        // Midpoint in Hz: the defaults give (5+50)*500000 = 27500000.
        int center = (int)((low+high)*500000);
        ByteCodec.writeInt(header, 0, center, false);  //센터주파수 설정
        // Span in Hz: the defaults give (50-5)*1000000 = 45000000.
        int bucket = computeBucket((int)((high-low) * 1000000), center);
        ByteCodec.writeInt(header, 4, bucket, false);  //버켓 설정
        header[8] = (byte)windowIndex;          //윈도우 설정
        header[9] = getRateCode();              //레이트 설정
        header[11] = (byte)stepIndex;            //스텝 설정
        return header;
    }
    public byte[] encodeScale() {
        // getScale is doubled before the cast, so index 4 gives 20 and then byte 40.
        return new byte[]{ (byte) (getScale() * 2)};
    }
    public byte[] encodeStep(){
        return new byte[]{ (byte) stepIndex };
    }
    public static SpectrumSettings load(String root) {
        SpectrumSettings settings = new SpectrumSettings();
        File file = new File(root, "VeEx_spectrum380.data");
        if (file.exists()) {
            BufferedReader reader = null;
            String line;
            try {
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                if ((line = reader.readLine()) == null) { return settings; }
                // Index lines pass through the tables, so a value out of range throws. The catch
                // below then keeps the fields already set and leaves the rest at their defaults. A
                // line that fails to parse is handled the same way.
                settings.scaleIndex = scaleTable[Integer.parseInt(line)];
                if ((line = reader.readLine()) == null) { return settings; }
                settings.low = Float.parseFloat(line);
                if ((line = reader.readLine()) == null) { return settings; }
                settings.high = Float.parseFloat(line);
                if ((line = reader.readLine()) == null) { return settings; }
                settings.windowIndex = windowTable[Integer.parseInt(line)];
                if ((line = reader.readLine()) == null) { return settings; }
                settings.stepIndex = stepTable[Integer.parseInt(line)];
                if ((line = reader.readLine()) == null) { return settings; }
                // The rate is stored as written, not through rateTable.
                settings.rate = Integer.parseInt(line);
                if ((line = reader.readLine()) == null) { return settings; }
                settings.unit = unitTable[Integer.parseInt(line)];
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try { reader.close(); } catch (IOException e) { e.printStackTrace(); }
                }
            }
        }
        return settings;
    }
    public static void save(SpectrumSettings settings, String root) {
        File file = new File(root, "VeEx_spectrum380.data");
        PrintWriter writer = null;
        try {
            // PrintWriter on a File creates the file or truncates it before the seven lines are
            // written.
            writer = new PrintWriter(file);
            writer.println(settings.scaleIndex);
            writer.println(settings.low);
            writer.println(settings.high);
            writer.println(settings.windowIndex);
            writer.println(settings.stepIndex);
            writer.println(settings.rate);
            writer.println(settings.unit);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) writer.close();
        }
    }

}
