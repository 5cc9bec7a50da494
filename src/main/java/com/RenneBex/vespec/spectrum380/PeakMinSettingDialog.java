/*
 * A confirm-or-cancel dialog with three check boxes (peak, normal and min), in which normal is
 * forced checked and greyed out whenever neither peak nor min is checked. The constructor inflates
 * the layout, hands all three boxes to one shared change listener and wires the buttons. Callers
 * preset the boxes with setStates, show the dialog, and afterwards read the three getters and
 * isConfirmed.
 */
package com.RenneBex.vespec.spectrum380;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

public class PeakMinSettingDialog extends Dialog {
	
	private CheckBox peakBox;
	private CheckBox normalBox;
	private CheckBox minBox;
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Attached only to the peak and min boxes; normal gets no listener, so toggling it never
	 * changes the other two.
	 */
	private PeakMinCheckListener checkListener;
	private DismissOnClickListener okListener;

	public PeakMinSettingDialog(Context context) {
		super(context, R.style.fullHeightDialog);
		setContentView(R.layout.dlg_peak_min_setting);
		
		peakBox = (CheckBox) findViewById(R.id.peak_min_chbPeak);
		normalBox = (CheckBox) findViewById(R.id.peak_min_chbNormal);
		minBox = (CheckBox) findViewById(R.id.peak_min_chbMin);
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		
		checkListener = new PeakMinCheckListener();
		checkListener.minBox = minBox;
		checkListener.peakBox = peakBox;
		checkListener.normalBox = normalBox;
		
		// Kept as a field rather than created inline, so that isConfirmed can read its dismissed
		// flag later.
		okListener = new DismissOnClickListener(this);
		
		bindListeners();
	}
	
	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
		
		peakBox.setOnCheckedChangeListener(checkListener);
		minBox.setOnCheckedChangeListener(checkListener);
	}
	
	/** Keeps the normal box checked and locked while neither peak nor min is checked. */
	private class PeakMinCheckListener implements CompoundButton.OnCheckedChangeListener {
		public CheckBox peakBox;
		public CheckBox minBox;
		public CheckBox normalBox;
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// isChecked is the new state of whichever of peak or min changed, so the else branch
			// runs only when both are now clear.
			if (isChecked || peakBox.isChecked() || minBox.isChecked()) {
				normalBox.setEnabled(true);
			} else {
				normalBox.setChecked(true);
				normalBox.setEnabled(false);
			}
		}
	}
	
	public void setStates(boolean peak, boolean normal, boolean min) {
		// Setting peak and min can fire the listener mid-way, for example going from (true, false)
		// to (false, true) passes through both clear and briefly locks normal; the explicit branch
		// below then sets the final normal state whatever the listener did.
		peakBox.setChecked(peak);
		minBox.setChecked(min);
		if (!peak && !min) {
			normalBox.setChecked(true);
			normalBox.setEnabled(false);
		} else {
			normalBox.setChecked(normal);
			normalBox.setEnabled(true);
		}
	}
	
	public boolean isMinChecked() {
		return minBox.isChecked();
	}
	
	public boolean isNormalChecked() {
		return normalBox.isChecked();
	}
	
	public boolean isPeakChecked() {
		return peakBox.isChecked();
	}
	
	/**
	 * Reads the flag held by the OK button's listener; the cancel button uses a different
	 * listener.
	 */
	public boolean isConfirmed() {
		return okListener.dismissed;
	}
}
