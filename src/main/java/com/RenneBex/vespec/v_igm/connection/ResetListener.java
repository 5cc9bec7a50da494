/*
 * Callback that SessionManager runs when the device session is reset or lost.
 */
package com.RenneBex.vespec.v_igm.connection;

public interface ResetListener {
    void onReset();
}
