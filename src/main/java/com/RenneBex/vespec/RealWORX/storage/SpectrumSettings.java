package com.RenneBex.vespec.RealWORX.storage;

import com.RenneBex.vespec.RealWORX.connection.ConnectionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

/**
 * Settings persist as one value per line; load and save must keep the same order.
 */
public class SpectrumSettings {

    public static final int[] MODE_VALUES = new int[]{ 0, 1, 2 };
    public static final int[] ATTENUATION_VALUES = new int[]{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
    public static final int[] UNIT_VALUES = new int[]{0, 1};

    public int attenuationIndex = 0;
    public float startFreq = 5;
    public float stopFreq = 65.0f;
    public int mode = 1;
    public float dwell = 0.12f;
    public int unit = 0;
    public boolean enabled = true;

    public SpectrumSettings(){
        // A startBand of 1 raises the default stopFreq to 85. A saved stopFreq line still overrides
        // it.
        if(ConnectionManager.getInstance().startBand == 1) stopFreq = 85.0f;
    }

    /**
     * Reads attenuationIndex, startFreq, stopFreq, mode, unit and enabled in that order. A short file keeps
     * defaults for the missing lines. A bad line stops reading: earlier fields keep their loaded
     * values, later ones stay default.
     */
    public static SpectrumSettings load(String dir) {
        SpectrumSettings settings = new SpectrumSettings();

        File f = new File(dir, "VeEx_RealWORXSpectrum.data");
        if(f.exists()){
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                String line = null;
                if ((line = br.readLine()) == null) return settings;
                settings.attenuationIndex = ATTENUATION_VALUES[Integer.parseInt(line)]; //hard assignment due to range limitation
                if ((line = br.readLine()) == null) return settings;
                settings.startFreq = Float.parseFloat(line);
                if ((line = br.readLine()) == null) return settings;
                settings.stopFreq = Float.parseFloat(line);
                if ((line = br.readLine()) == null) return settings;
                // Indexing the tables throws for a mode outside 0..2 or a unit outside 0..1, which
                // ends the load.
                settings.mode = MODE_VALUES[Integer.parseInt(line)];
                if ((line = br.readLine()) == null) return settings;
                settings.unit = UNIT_VALUES[Integer.parseInt(line)];
                if ((line = br.readLine()) == null) return settings;
                // Anything other than "true", in any case, reads as false.
                settings.enabled = Boolean.parseBoolean(line);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return settings;
    }

    /**
     * Writes lines in the order load reads them. A failure is only logged.
     */
    public static void save(SpectrumSettings settings, String dir) {
        File f = new File(dir, "VeEx_RealWORXSpectrum.data");

        PrintWriter out = null;
        try {
            out = new PrintWriter(f);
            out.println(settings.attenuationIndex);
            out.println(settings.startFreq);
            out.println(settings.stopFreq);
            out.println(settings.mode);
            out.println(settings.unit);
            out.println(settings.enabled);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    public float getAttenuation(){
        // attenuationIndex is an index 0..13, so this ranges 0..65. For example, index 3 gives 15.
        return attenuationIndex * 5;
    }
    public float getBandwidth(){
        // Values are in thousands of the unit indexForBandwidth takes: 300 here matches 300e3
        // there. Unknown modes fall back to 300.
        switch (mode){
            case 0:
                return 125.0f;
            case 1:
                return 300.0f;
            case 2:
                return 1000.0f;
            default:
                return 300.0f;
        }
    }
    public int indexForBandwidth(double bandwidth){
        // Comparison is exact. Any other value maps to index 1.
        if(bandwidth == 125e3)return 0;
        else if (bandwidth == 300e3) return 1;
        else if (bandwidth == 1000e3) return 2;
        else return 1; //default for 300k

    }
    /**
     * Inverse of getAttenuation: 15 gives 3. A value that is not a multiple of 5 in 0..65 gives 0.
     */
    public int indexForAttenuation(int attenuation){
        for (int i=0; i < ATTENUATION_VALUES.length; i++){
            if (ATTENUATION_VALUES[i] * 5 == attenuation) return i;
        }
        return 0;
    }
}
