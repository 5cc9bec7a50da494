/*
 * Starts the device again after a settings change, reaching the activity through its
 * RestartSweepTask, listener and parent chain. startSweep runs only if startSession succeeds. On
 * success the settings are saved to the app files directory and MESSAGE_START_FINISHED is posted
 * to the activity's UiHandler; otherwise MESSAGE_START_FAILED is posted.
 */
package com.RenneBex.vespec.spectrum380;

import android.os.Message;

import com.RenneBex.vespec.spectrum380.device.SpectrumClient;
import com.RenneBex.vespec.spectrum380.sweep.SpectrumSettings;

class StartSweepTask implements Runnable{
	final RestartSweepTask restart;
	
	StartSweepTask(RestartSweepTask restart) {
		this.restart = restart;
	}
	
	@Override
	public void run()
	{
		/* command device to start with new settings */
		if (SpectrumClient.getInstance().startSession()
				&& SpectrumClient.getInstance().startSweep(restart.listener.parent.activity.sweepSettings))
		{
			SpectrumSettings.save(restart.listener.parent.activity.sweepSettings,
					restart.listener.parent.activity.getFilesDir().getAbsolutePath());
			restart.listener.parent.activity.handler.sendMessage(Message.obtain(restart.listener.parent.activity.handler,
					SpectrumShowActivity.MESSAGE_START_FINISHED));
		}
		else
		{
			restart.listener.parent.activity.handler.sendMessage(Message.obtain(restart.listener.parent.activity.handler,
					SpectrumShowActivity.MESSAGE_START_FAILED));
		}
	}
}
