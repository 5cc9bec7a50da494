/*
 * Callbacks through which the device client reports frames, connection loss, stops and resets.
 */
package com.RenneBex.vespec.spectrum380.device;

import com.RenneBex.vespec.spectrum380.sweep.Spectrum;

public interface SpectrumListener {
    void onConnectionLost();
    void onFrame(Spectrum frame);
    void stop();
    void onReset();
}
