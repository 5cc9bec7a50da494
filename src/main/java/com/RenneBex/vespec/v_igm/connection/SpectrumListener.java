package com.RenneBex.vespec.v_igm.connection;

import com.RenneBex.vespec.v_igm.model.SweepFrame;

public interface SpectrumListener {
        void onReconnect();
        void onEvent(SweepFrame frame);
        void onStart();
        void onStop();
}
