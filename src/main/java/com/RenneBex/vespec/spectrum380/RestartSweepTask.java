/*
 * Applies new sweep settings once the stop progress dialog closes. It installs the settings read
 * from the dialog and clears the held peak and minimum data and the plotted series. It then resets
 * the graph axes for the new unit, scale and frequency span, and runs a StartSweepTask under a
 * progress dialog. It reaches the activity through its SettingsApplyListener and that listener's
 * parent ParametersClickListener, so it changes the same fields the activity's own UI code uses.
 */
package com.RenneBex.vespec.spectrum380;

import android.content.DialogInterface;
import android.view.View;

import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;

class RestartSweepTask implements DialogInterface.OnDismissListener {
	final SettingsApplyListener listener;
	
	RestartSweepTask(SettingsApplyListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		/* once the device has stopped, apply new settings */
		listener.parent.activity.sweepSettings = listener.dialog.getSettings();
		listener.parent.activity.updateSettingsText();
		
		// Null held arrays make the next updateSweep reseed max and min hold from the first sweep
		// under the new settings.
		listener.parent.activity.display.peakValues = null;
		listener.parent.activity.display.minValues = null;

	   	listener.parent.activity.graph.lock();
	   	try
	   	{
    		// The series are emptied under the graph lock, which updateSweep also holds while it
    		// fills them.
    		listener.parent.activity.display.peakSeries.values = new float[0];
    		listener.parent.activity.display.traceSeries.values = new float[0];
    		listener.parent.activity.display.minSeries.values = new float[0];
	   	} finally {
	   		listener.parent.activity.graph.unlock();
	   	}
	   	
		if (listener.parent.activity.sweepSettings.unit == 0)
		{
			listener.parent.activity.graph.setYRange(-60f + listener.parent.activity.sweepSettings.getScale(),
					10f + listener.parent.activity.sweepSettings.getScale());
		}
		else
		{
			listener.parent.activity.graph.setYRange(0f + listener.parent.activity.sweepSettings.getScale(),
					70f + listener.parent.activity.sweepSettings.getScale());
		}
		
		// Equal low and high means a single frequency, handled as in initGraph: vertical markers
		// are hidden, and the x label shows that frequency to three decimals, e.g. 99.5 becomes
		// "99.500".
		if (listener.parent.activity.sweepSettings.high == listener.parent.activity.sweepSettings.low) {
			listener.parent.activity.vMarkerPanel.setVisibility(View.GONE);
			listener.parent.activity.graph.setMarkersEnabled(false, listener.parent.activity.graph.isH1Enabled());
			listener.parent.activity.graph.setLabelX(String.format("%.3f",
					listener.parent.activity.sweepSettings.low));
			listener.parent.activity.graph.setShowXCoordinate(false);
		} else {
			listener.parent.activity.graph.setXRange(listener.parent.activity.sweepSettings.low,
					listener.parent.activity.sweepSettings.high);
			listener.parent.activity.graph.setLabelX("");
			listener.parent.activity.graph.setShowXCoordinate(true);
		}
		
		/* start sweeping again */
		Dialogs.runWithProgress(listener.parent.activity, listener.parent.activity.getText(R.string.spectrum_show_starting),
				listener.parent.activity.getText(R.string.alert_dialog_wait), new StartSweepTask(RestartSweepTask.this));
	}
}
