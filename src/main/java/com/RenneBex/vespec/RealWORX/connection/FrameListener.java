/*
 * Receives frames from ConnectionManager's dispatch loop and the refresh, pause and resume events
 * raised on certain commands.
 */
package com.RenneBex.vespec.RealWORX.connection;

import com.RenneBex.vespec.RealWORX.storage.SpectrumFrame;

public interface FrameListener {
	void onFrame(SpectrumFrame frame);
	void onRefresh();
	void onPause();
	void onResume();
}
