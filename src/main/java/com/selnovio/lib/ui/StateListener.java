package com.selnovio.lib.ui;

public interface StateListener {

    public void onStateChanged(boolean force, boolean interactive);
}
