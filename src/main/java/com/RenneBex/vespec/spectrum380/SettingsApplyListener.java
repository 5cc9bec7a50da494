/*
 * Acts when the settings dialog is dismissed. A cancelled dialog changes nothing. A confirmed one
 * runs StopSweepTask under a progress dialog and passes RestartSweepTask as that dialog's dismiss
 * step.
 */
package com.RenneBex.vespec.spectrum380;

import android.content.DialogInterface;

import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;

class SettingsApplyListener implements DialogInterface.OnDismissListener {
	final ParametersClickListener parent;
	final SpectrumSettingDialog dialog;

	SettingsApplyListener(ParametersClickListener parent,
			SpectrumSettingDialog dialog) {
		this.parent = parent;
		this.dialog = dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		if (!dialog.isConfirmed()) {
			return;
		}

		Dialogs.showProgressWithDismiss(parent.activity,
				parent.activity.getText(R.string.spectrum_show_stopping),
				parent.activity.getText(R.string.alert_dialog_wait),
				new StopSweepTask(this), new RestartSweepTask(this));
	}
}
