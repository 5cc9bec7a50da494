package com.RenneBex.vespec.spectrum380.sweep;

import lib.common.util.codec.ByteCodec;
import lib.common.util.codec.SizedBufferPool;

import java.util.Arrays;
import java.util.Random;

/**
 * the spectrum trace data with settings parameter.
 * the Spectrum make a raw level data to numeric level data.
 */
public final class Spectrum {
    public final SpectrumSettings settings;
    public final float[] values;

    /**
     * Holds the given array as is; it may come from the shared pool, so pass it to release only
     * once nothing reads it any more.
     */
    public Spectrum(SpectrumSettings settings, float[] values) {
        this.settings = settings;
        this.values = values;
    }

    private static final Random random = new Random();
    private static SizedBufferPool<float[]> cache = new SizedBufferPool<>(10);

    /**
     * parse the RF trace to spectrum
     * @param buffer the raw trace content.
     * @return the parsed result, or null if the trace is empty or too short.
     */
    public static Spectrum parse(byte[] buffer) {
        // Stays null when any step below throws, such as a null buffer or a header byte outside
        // its table, so parse returns null instead of throwing.
        Spectrum spectrum = null;
        try {
            // Byte 0 gives both the scale index (value / 10) and the noise floor (value - 45): 50
            // gives index 5 and floor 5.0.
            int scale = SpectrumSettings.scaleTable[buffer[0] / 0x0a];
            // These tables map each index to itself, so the lookups only reject out-of-range bytes
            // by throwing.
            int step = SpectrumSettings.stepTable[buffer[1]];
            int window = SpectrumSettings.windowTable[buffer[12]];
            int rate = SpectrumSettings.rateTable[buffer[13]];

            //값의 수를 구하고.
            int count = ByteCodec.readInt(buffer, 28, false)*0x02;
            if(count == 0x00)
                return null;
            // A buffer shorter than header plus samples is rejected; bytes past the samples are
            // left out.
            if(count+0x20 > buffer.length){
                return null;
            }
            // Points inserted between neighbouring samples: window 4 gives 7, so each gap becomes
            // 8 steps.
            int addInterpolation;
            if(window == 0 || window == 1){
                addInterpolation = 0;
            }else if(window==2 || window==3){
                addInterpolation = 1;
            } else if(window==4){
                addInterpolation = 7;
            }else{
                addInterpolation = 0;
            }
            // Width of the random spread given to values at the floor.
            float noiseSpread;
            if(step == 0){
                noiseSpread = 3;
            }else if(step==1){
                noiseSpread = 1.8f;
            }
            else if(step==2){
                noiseSpread = 1.5f;
            }else{
                noiseSpread = 1;
            }
            float[] values = synthesize(Arrays.copyOf(buffer, count + 0x20), 0x20, addInterpolation, ((float) buffer[0]) - 45, noiseSpread);
            // low and high are left at 0 here.
            spectrum = new Spectrum(new SpectrumSettings(scale,0,0,window,step,rate),values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spectrum;
    }

    /**
     * Null is ignored. The array is recycled under its length, the same key synthesize asks the
     * pool for.
     */
    public static void release(float[] values){
        if (values == null) {
            return;
        }
        cache.recycle(values.length, values);
    }

    // Converts the raw 16-bit words to levels, optionally inserting interpolated points,
    // and replaces values near the floor with random noise around it.
    private static float[] synthesize(byte[] buffer, int offset, int addInterpolation, float floor, float noiseSpread) {
        if (buffer == null) {
            return null;
        }
        // Fewer than 2 bytes hold no whole word; an odd trailing byte is dropped by the halving
        // below.
        if (buffer.length - offset < 2) {
            return null;
        }
        int length = (buffer.length - offset) / 2;
        float[] values;
        if (addInterpolation <= 0) {
            // The pool may have nothing of this size, in which case a new array is made.
            values = cache.obtain(length);
            if (values == null) {
                values = new float[length];
            }

            for (int index = 0; index < length; ++index) {
                // High byte first, the low byte unsigned: 0x0F,0xA0 gives 15*256+160 = 4000, then
                // 40.00.
                float v = buffer[offset + index * 2] * 256.0F + (buffer[offset + index * 2 + 1] & 0xFF);
                v /= 100;
                // Values within 2 of the floor become floor plus (even index) or minus (odd index)
                // up to noiseSpread.
                if (v <= floor+2){
                    if(index%2 == 0)
                        v = floor+random.nextFloat()*(noiseSpread);
                    else
                        v = floor-random.nextFloat()*(noiseSpread);
                }
                values[index] = v;
            }
        } else {
            // Each gap adds addInterpolation points, plus the last sample: 3 samples with 7 give
            // 2*8+1 = 17.
            values = cache.obtain(((length - 1) * (addInterpolation + 1)) + 1);
            if (values == null) {
                values = new float[((length - 1) * (addInterpolation + 1)) + 1];
            }
            int index = 0;
            for (int sourceIndex = 0; sourceIndex < length - 1; ++sourceIndex) {
                // Here the second byte of each pair is the high byte.
                float start = (buffer[offset + sourceIndex * 2 + 1] * 256.0f + (buffer[offset + sourceIndex * 2] & 0xFF));
                start /= 100;
                values[index] = start;
                float end = (buffer[offset + (sourceIndex + 1) * 2 + 1] * 256.0f + (buffer[offset + (sourceIndex + 1) * 2] & 0xFF));
                end = end / 100;

                float delta = (end - start) / (addInterpolation + 1);
                ++index;
                for (int v = 0; v < addInterpolation; ++v) {
                    float value;
                    // The inserted points step from start toward end, each shifted by up to 0.5
                    // either way.
                    if(random.nextInt(2) > 0 )
                        value = start + delta * (v + 1) + random.nextFloat()/2;
                    else
                        value = start + delta * (v + 1) - random.nextFloat()/2;
                    values[index] = value;
                    ++index;
                }
            }
            // The last sample has no successor, so it is written on its own.
            values[index] = (buffer[offset + (length - 1) * 2 + 1] * 256.0f + (buffer[offset + (length - 1) * 2] & 0xFF));
            values[index] = values[index] / 100;
            // Floor replacement runs after interpolation so inserted points are covered too.
            for(int i=0;i < values.length;++i){
                if(values[i] <= floor+2){
                    if(i%2==0)
                        values[i] = floor+(random.nextFloat())*(noiseSpread);
                    else
                        values[i] = floor-(random.nextFloat())*(noiseSpread);
                }
            }
        }
        return values;
    }
}
