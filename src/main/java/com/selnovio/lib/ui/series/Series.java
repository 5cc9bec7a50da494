package com.selnovio.lib.ui.series;

public class Series {

    public float[] values;

    public int[] indices;

    public int count;

    public boolean selected;

    public float scale;

    public boolean enabled;

    /**
     * The arrays are kept as given, and count is kept apart from their lengths. A new series
     * starts selected with scale 1.
     */
    public Series(float[] values, int[] indices, int count, boolean enabled) {
        this.indices = indices;
        this.count = count;
        this.values = values;
        this.scale = 1f;
        this.enabled = enabled;
        this.selected = true;
    }
}
