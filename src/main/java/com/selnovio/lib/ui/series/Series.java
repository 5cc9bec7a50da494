package com.selnovio.lib.ui.series;

public class Series {

    public float[] values;

    public int[] colors;

    public int style;

    public boolean selected;

    public float scale;

    public boolean enabled;

    /**
     * The arrays are kept as given, not copied. A new series
     * starts selected with scale 1.
     */
    public Series(float[] values, int[] colors, int style, boolean enabled) {
        this.colors = colors;
        this.style = style;
        this.values = values;
        this.scale = 1f;
        this.enabled = enabled;
        this.selected = true;
    }
}
