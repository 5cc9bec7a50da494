/*
 * A TextView that also reports itself focused while it is shown and its first laid-out line is
 * wider than the view, so any code checking isFocused treats overflowing text as focused.
 */
package com.selnovio.lib.ui;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysFocusedTextView extends TextView {

    public AlwaysFocusedTextView(Context context) {
        super(context);
    }

    public AlwaysFocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysFocusedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        if (isShown()) {
            final Layout layout = getLayout();
            if (layout != null) {
                if (layout.getLineWidth(0) > getWidth()) {
                    return true;
                }
            }
        }
        return super.isFocused();
    }
}
