/*
 * DeviceConnection calls this on every registered listener when a logged-in session drops or
 * command 4147 arrives.
 */
package com.RenneBex.vespec.RealWORX.connection;

public interface DisconnectListener {
	void onDisconnect();
}
