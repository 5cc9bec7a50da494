/*
 * Edits the start and stop frequency of a spectrum sweep. The caller passes a SpectrumSettings
 * object to writeSettings, sets the public startFreq and endFreq band limits, and shows the
 * dialog. The OK listener checks the typed range against those limits, the span in mode 0, and the
 * dwell time in the settings object, and keeps the dialog open with an error alert on any failure.
 * After a confirmed close, readSettings writes the typed values into that same settings object and
 * returns it.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.RenneBex.vespec.RealWORX.storage.SpectrumSettings;
import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.Dialogs;

public class SpectrumSettingDialog extends Dialog {

	private Button okButton;
	private Button cancelButton;

	private EditText startEdit;
	private EditText endEdit;
	/**
	 * These are the allowed band limits for the typed range. If both stay at 0.0, no range can
	 * pass, because stop must exceed start while both must lie within 0 to 0.
	 */
	public float startFreq = 0.0f;
	public float endFreq = 0.0f;

	private SpectrumOkListener okListener;
	/**
	 * Set only by writeSettings, which must run before readSettings or an OK press because both
	 * use this object.
	 */
	private SpectrumSettings settings;

	public SpectrumSettingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.realworx_spectrum_setting);
		startEdit = (EditText) findViewById(R.id.spectrum_setting_tbStart);
		endEdit = (EditText) findViewById(R.id.spectrum_setting_tbEnd);
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);

		okListener = new SpectrumOkListener(this);
		bindListeners();
	}

	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));

		TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				CharSequence text = v.getText();
				if (text == null || text.length() == 0)
					v.setText("0.0");
				return false;
			}
		};

		startEdit.setOnEditorActionListener(editActionListener);
		endEdit.setOnEditorActionListener(editActionListener);
	}

	public SpectrumSettings readSettings() {
		// Writes into the object passed to writeSettings and returns that same object, so the
		// caller's instance is changed.
		settings.startFreq = Dialogs.parseField(startEdit);
		settings.stopFreq = Dialogs.parseField(endEdit);
		return settings;
	}

	public void writeSettings(SpectrumSettings settings) {
		startEdit.setText(String.valueOf(settings.startFreq));
		endEdit.setText(String.valueOf(settings.stopFreq));
		this.settings = settings;
	}

	public boolean isConfirmed() {
		return okListener.confirmed;
	}

	private class SpectrumOkListener implements View.OnClickListener {
		private SpectrumSettingDialog dialog;
		public boolean confirmed = false;

		public SpectrumOkListener(SpectrumSettingDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v) {
			// The typed range is checked here; it reaches the settings only through readSettings
			// after a confirmed OK, so Cancel leaves them as they were.
			SpectrumSettings set = settings;
			float start = Dialogs.parseField(startEdit);
			float stop = Dialogs.parseField(endEdit);
			// Example with limits 5 to 204: start 10 and stop 50 pass; start 50 and stop 10 fail
			// on order; stop 210 fails on the upper limit.
			if (!(stop > start && stop >= startFreq
					&& stop <= endFreq && start >= startFreq
					&& start <= endFreq)) {
				new AlertDialog.Builder(dialog.getContext())
						.setTitle(R.string.alert_dialog_title_error)
						.setMessage(
								v.getContext().getString(
										R.string.spectrum_setting_invalid_freq)
										+ startFreq
										+ "MHz~"
										+ endFreq
										+ "MHz"
										+ v.getContext()
												.getString(
														R.string.spectrum_setting_change_instruction))
						.setPositiveButton(R.string.dialog_button_OK, null)
						.show();
				return;
			} else if (set.mode == 0) {
				// The limit is the full band width, for example 199 for a band of 5 to 204. It is
				// read through the dialog reference, which is this same dialog.
				float limit = this.dialog.endFreq - this.dialog.startFreq;
				boolean span = (stop - start <= limit) ? true
						: false;
				if (!span) {
					new AlertDialog.Builder(dialog.getContext())
							.setTitle(R.string.alert_dialog_title_error)
							.setMessage(
									v.getContext()
											.getString(
													R.string.spectrum_setting_invalid_freq_span)
											+ limit
											+ "MHz"
											+ v.getContext()
													.getString(
															R.string.spectrum_setting_change_instruction))
							.setPositiveButton(R.string.dialog_button_OK, null)
							.show();
					return;
				}
			}

			// The dwell value comes from the settings object, not from a field in this dialog, and
			// must lie within 0.01 to 2.56 inclusive.
			if (set.dwell < 0.01F || set.dwell > 2.56F) {
				new AlertDialog.Builder(dialog.getContext())
						.setTitle(R.string.alert_dialog_title_error)
						.setMessage(R.string.spectrum_setting_invalid_dwell)
						.setPositiveButton(R.string.dialog_button_OK, null)
						.show();
				return;
			}

			confirmed = true;
			dialog.dismiss();
		}
	}

}
