package com.RenneBex.vespec.spectrum380;

import android.os.Message;
import android.os.SystemClock;

import com.RenneBex.vespec.spectrum380.device.SpectrumClient;

class StopSweepTask implements Runnable
{
	final SettingsApplyListener listener;
	
	StopSweepTask(SettingsApplyListener listener) {
		this.listener = listener;
	}
	@Override
	public void run()
	{
		/* command device to stop */
		SpectrumClient.getInstance().reset();
		
		/* wait a bit... */
		SystemClock.sleep(2000);
		
		/* notify the UI that the device has stopped */
		listener.parent.activity.handler.sendMessage(Message.obtain(listener.parent.activity.handler, SpectrumShowActivity.MESSAGE_STOP_FINISHED));
	}
}
