/*
 * Callbacks through which SpectrumManager delivers sweep frames and reports each way a stream
 * ends.
 */
package com.RenneBex.vespec.v_igm.connection;

import com.RenneBex.vespec.v_igm.model.SweepFrame;

public interface SpectrumListener {
        void onDisconnect();
        void onEvent(SweepFrame frame);
        void onPortBusy();
        void onPortTaken();
}
