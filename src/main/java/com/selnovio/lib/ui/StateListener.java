/*
 * Callback interface with one method that receives two boolean flags when a state changes.
 */
package com.selnovio.lib.ui;

public interface StateListener {

    public void onStateChanged(boolean vertical, boolean first);
}
