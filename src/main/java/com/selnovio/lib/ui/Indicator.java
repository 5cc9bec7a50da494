/*
 * A marker drawn at a position along one axis of a bounds rectangle, clamped to that rectangle. It
 * draws a filled, outlined label box with centred text just outside the bounds and a line across
 * them. Orientation 1 puts the box above the top edge with a vertical line. Orientation 2 puts it
 * right of the right edge with a horizontal line, and the text is turned 90 degrees. setBounds
 * must come before setPosition or draw, because both read bounds.
 */
package com.selnovio.lib.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class Indicator {

    public int fillColor;

    public int strokeColor;

    public int textColor;

    public float textSize;

    /**
     * For orientation 1, width runs along x and height extends upward. For orientation 2, width
     * runs along y and height extends rightward.
     */
    public int width, height;

    /**
     * Gap between the bounds edge and the near side of the box.
     */
    public int offset;

    public String text;

    // 1 = horizontal, 2 = vertical
    private int orientation;

    private Paint paint = new Paint();

    private Rect rect = new Rect();

    /**
     * Kept by reference, so later changes to the Rect affect drawing. Only setBounds re-clamps the
     * position.
     */
    private Rect bounds;

    /**
     * An x coordinate for orientation 1 and a y coordinate for orientation 2.
     */
    private float position;

    public Indicator(int orientation) {
        this.orientation = orientation;
    }

    public float getPosition() {
        return position;
    }

    /**
     * Clamps to the bounds edges on the active axis. With left 10 and right 110, setPosition(150)
     * stores 110. Other orientation values store the position unclamped.
     */
    public void setPosition(float position) {
        this.position = position;

        switch (orientation) {
            case 1:
                if (this.position < bounds.left) this.position = bounds.left;
                if (this.position > bounds.right) this.position = bounds.right;
                break;
            case 2:
                if (this.position < bounds.top) this.position = bounds.top;
                if (this.position > bounds.bottom) this.position = bounds.bottom;
                break;
        }
    }

    public void draw(Canvas canvas) {
        // A zero width or height draws nothing.
        if(width != 0 && height != 0) {
            switch (orientation) {
                case 1:
                    paint.setAntiAlias(false);
                    // width / 2 is integer division. With position 50, width 20, height 16, offset
                    // 4 and bounds.top 100, the box is (40, 80, 60, 96).
                    rect.set(
                            (int)(position - width / 2),
                            bounds.top -height -offset,
                            (int)(position + width / 2),
                            bounds.top -offset);
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, paint);
                    paint.setColor(strokeColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    canvas.drawRect(rect, paint);
                    paint.setStrokeWidth(1);
                    // The line starts at the box's bottom edge and runs to the bounds bottom.
                    canvas.drawLine(position,bounds.top -offset,position,bounds.bottom,paint);
                    paint.setAntiAlias(true);
                    paint.setColor(textColor);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(textSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Baseline sits roughly mid-box. With the numbers above and textSize 12, it is
                    // 100 - 4 - 2 - 2 = 92.
                    canvas.drawText(text,position,bounds.top -offset -(height - textSize)/2 -2, paint);
                    break;
                case 2:
                    paint.setAntiAlias(false);
                    rect.set(
                            bounds.right + offset,
                            (int)(position - width / 2),
                            bounds.right + offset + height,
                            (int)(position + width / 2));
                    paint.setColor(fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(rect, paint);
                    paint.setColor(strokeColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    canvas.drawRect(rect, paint);
                    paint.setStrokeWidth(1);
                    // Runs from the left bounds edge to the box's left side.
                    canvas.drawLine(bounds.left, position, bounds.right + offset, position, paint);
                    paint.setAntiAlias(true);
                    paint.setColor(textColor);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setTextSize(textSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Turns the canvas about the label's centre so the text runs along the
                    // vertical axis. The -90 turn below restores the canvas for later drawing.
                    canvas.rotate(90, bounds.right + offset + (height/2) +2, position);
                    canvas.drawText(text,bounds.right + offset + (height/2) +2,position+textSize/2, paint);
                    canvas.rotate(-90,bounds.right + offset + (height/2) +2, position);
                    break;
            }
        }
    }

    /**
     * Re-clamps the current position into the new bounds.
     */
    public void setBounds(Rect bounds) {
        this.bounds = bounds;
        setPosition(position);
    }

    /**
     * Accepts a full width either side on the active axis. Position 50 with width 20 hits for
     * 30..70, while isNear accepts only 40..60. Any other orientation returns false.
     */
    public boolean isHit(float x, float y) {
        switch (orientation) {
            case 1:
                if (x >= this.position - width && x <= this.position + width)
                    return true;
                break;
            case 2:
                if (y >= this.position - width && y <= this.position + width)
                    return true;
                break;
        }
        return false;
    }

    public boolean isNear(float x, float y) {
        switch (orientation) {
            case 1:
                if (x >= this.position - width / 2 && x <= this.position + width / 2)
                    return true;
                break;
            case 2:
                if (y >= this.position - width / 2 && y <= this.position + width / 2)
                    return true;
                break;
        }
        return false;
    }
}
