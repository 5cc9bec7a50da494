/*
 * Opens the sweep settings dialog prefilled with the activity's current settings, and hands that
 * dialog to a SettingsApplyListener that acts when the dialog is dismissed.
 */
package com.RenneBex.vespec.spectrum380;

import android.view.View;

class ParametersClickListener implements View.OnClickListener {
	final SpectrumShowActivity activity;
	
	ParametersClickListener(SpectrumShowActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v)
	{
		final SpectrumSettingDialog dialog = new SpectrumSettingDialog(activity);
		dialog.setSettings(activity.sweepSettings);
		dialog.setOnDismissListener(new SettingsApplyListener(this, dialog));
		dialog.show();
	}
}
