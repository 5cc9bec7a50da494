/*
 * Holds one spectrum frame's dimensions, settings and float samples, and lets callers hand sample
 * arrays back to a shared pool.
 */
package com.RenneBex.vespec.RealWORX.storage;

import lib.common.util.codec.SizedBufferPool;

import java.util.Random;

public final class SpectrumFrame {
    public final int width, height;
    public final SpectrumSettings settings;
    public final float[] data;

    static {
        new Random();
    }

    public SpectrumFrame(int width, int height, SpectrumSettings settings, float[] data) {
        this.width = width;
        this.height = height;
        this.settings = settings;
        this.data = data;
    }

    private static SizedBufferPool<float[]> pool = new SizedBufferPool<float[]>(10);
    /**
     * Arrays go into the pool keyed by their length; null is ignored.
     */
    public static void recycle(float[] data) {
        if (data == null) return;
        pool.recycle(data.length, data);
    }
}
