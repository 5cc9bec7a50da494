/*
 * Decodes one binary spectrum sweep into its settings and an array of sample levels. parse reads a
 * header: frequencies at offsets 8 and 12, an RBW table index at 17, dwell at 18, attenuation at
 * 20 and a sample count at 24. decodeSamples then turns each two-byte signed value from offset 28
 * into hundredths. Sample arrays come from a shared SizedBufferPool, and recycle hands them back
 * for later frames.
 */
package com.RenneBex.vespec.v_igm.model;

import android.util.Log;

import lib.common.util.codec.ByteCodec;
import lib.common.util.codec.SizedBufferPool;

import java.util.Random;

public final class SweepFrame{
    private static final Random random = new Random();

    public final SpectrumSettings settings;
    public final float[] samples;

    private static SizedBufferPool<float[]> cache = new SizedBufferPool<float[]>(10);

    public SweepFrame(int appInfo, int cmdId, SpectrumSettings settings, float[] values){
        this.settings = settings;
        this.samples = values;
    }

    public static SweepFrame parse(byte[] buf) {
        try{
            int appInfo = buf[0];
            int cmdId = buf[4];

            // 起始/结束频率
            float startFreq = ByteCodec.readInt(buf, 8, true) / 1e6f;
            float endFreq = ByteCodec.readInt(buf, 12, true) / 1e6f;

            // RBW
            int rbwIndex = SpectrumSettings.rbwValues[buf[17]];

            // Dwell
            float dwell = (buf[18] + 1) / 100f;
            // The attenuation byte is divided by ten to index attenValues, so byte 20 gives index
            // 2. Dwell above is stored minus one in hundredths, so byte 9 gives 0.10.
            int index = buf[20] / 10;
            int attenIndex = SpectrumSettings.attenValues[index];

            // 采样点
            int samples = ByteCodec.readInt(buf, 24, true);
            // A zero count, or a count that would overrun the buffer after the 28-byte header,
            // rejects the frame. Any table index or offset out of range throws and is caught, also
            // giving null.
            if(samples == 0 || samples + 28 > buf.length){
                return null;
            }

            int factor;
            switch (rbwIndex){
                case 0:
                    factor = 0;
                    break;
                case 1:
                    factor = 1;
                    break;
                case 2:
                    factor = 7;
                    break;
                default:
                    factor = 0;
                    break;
            }

            // 采样值
            float minValue = attenIndex * 5 - 45;
            // Samples at or below minValue + 2 are replaced by noise. Example: an attenuation
            // value of 2 gives minValue -35, so levels up to -33 become random values within 2.5
            // of -35.
            float[] values = decodeSamples(buf, 28, factor, minValue, 2.5f);
            SpectrumSettings settings = new SpectrumSettings(attenIndex, startFreq, endFreq, rbwIndex, dwell);
            return new SweepFrame(appInfo, cmdId, settings, values);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static void recycle(float[] buffer){
        if(buffer == null){
            return ;
        }
        // Filed under the array's length, so a later decodeSamples with the same sample count can
        // reuse it. The caller must not keep using the array after recycling it.
        cache.recycle(buffer.length, buffer);
    }

    private static float[] decodeSamples(byte[] buf, int start, int baseNoise, float minValue, float offset){
        if(buf == null){
            return null;
        }
        // The count comes from the bytes after start, two per sample, not from the header count.
        // Example: a 228-byte buffer read from offset 28 gives 100 samples.
        int samples = (buf.length - start) / 2;
        if(samples < 1){
            return null;
        }
        // A pooled array of this length is reused when the pool returns one; otherwise a new array
        // is made.
        float[] values = cache.obtain(samples);
        if(values == null){
            values = new float[samples];
        }
        for(int i = 0; i < samples; i++){
            int offsetIndex = start + 2 * i;
            // Big-endian: the high byte keeps its sign, the low byte is masked, and the short cast
            // keeps the 16-bit sign. Bytes 0xFF 0x38 give -200, which is -2.00; bytes 0x0F 0xA0
            // give 4000, which is 40.00.
            int iVal = (buf[offsetIndex] << 8) | (buf[offsetIndex + 1] & 0xff);
            float fVal = (((short)iVal)) / 100f;
            // 小于底噪，使用随机值替代
            if(fVal <= minValue + 2){
                // Even indices get noise just above minValue and odd ones just below, so the noise
                // floor alternates around minValue rather than sitting on one side.
                if(i % 2 == 0){
                    fVal = minValue + random.nextFloat() * offset;
                }else{
                    fVal = minValue - random.nextFloat() * offset;
                }
            }
            if(fVal == 35){
                Log.d("== 35", String.valueOf(fVal));
            }
            values[i] = fVal;
        }
        return values;
    }
}
