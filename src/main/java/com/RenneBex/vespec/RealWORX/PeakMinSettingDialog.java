/*
 * Chooses which traces to show (peak, normal and min) and keeps normal forced on whenever peak and
 * min are both off. The group listener enforces that rule as peak or min change, and setChecks
 * applies it when the dialog is filled. Reset only raises the public resetPressed flag and does
 * not close the dialog. After the dialog closes, the caller reads that flag along with isConfirmed
 * and the box states.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

public class PeakMinSettingDialog extends Dialog {

	private Button okButton;
	private Button cancelButton;
	private Button resetButton;

	private CheckBox peakCheck;
	private CheckBox normalCheck;
	private CheckBox minCheck;

	private DismissOnClickListener okListener;
	private CheckBoxGroupListener checkListener;

	public PeakMinSettingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.realworx_peak_min_setting);

		peakCheck = (CheckBox) findViewById(R.id.peak_min_chbPeak);
		normalCheck = (CheckBox) findViewById(R.id.peak_min_chbNormal);
		minCheck = (CheckBox) findViewById(R.id.peak_min_chbMin);
		okButton = (Button) findViewById(R.id.dialog_btOK); 
		cancelButton = (Button) findViewById(R.id.dialog_btCancel); 
		resetButton = (Button) findViewById(R.id.dialog_btReset); 

		checkListener = new CheckBoxGroupListener();
		// The listener's box fields must be set before bindListeners attaches it, because
		// onCheckedChanged reads all three.
		checkListener.minCheck = minCheck;
		checkListener.peakCheck = peakCheck;
		checkListener.normalCheck = normalCheck;
		
		okListener = new DismissOnClickListener(this);
		bindListeners();
	}

	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
		// Only peak and min get the listener, so changing normal itself does not run the rule.
		peakCheck.setOnCheckedChangeListener(checkListener);
		minCheck.setOnCheckedChangeListener(checkListener);
		this.resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PeakMinSettingDialog.this.resetPressed = true;
				
			}
		});
	}

	public Boolean resetPressed = false;
	public boolean isConfirmed() {
		return okListener.dismissed;
	}

	public void setChecks(boolean showPeak, boolean showNormal, boolean showMin){
		peakCheck.setChecked(showPeak);
		minCheck.setChecked(showMin);
		// Peak and min are set first, and setChecked may fire the group listener, so normal is set
		// last to decide its final state. For example, setChecks(false, false, false) still leaves
		// normal checked and disabled.
		if(!showPeak && !showMin) {
			normalCheck.setChecked(true);
			normalCheck.setEnabled(false);
		} else {
			normalCheck.setChecked(showNormal);
			normalCheck.setEnabled(true);
		}
	}
	
	public boolean isMinChecked(){
		return minCheck.isChecked();
	}
	
	public boolean isNormalChecked(){
		return normalCheck.isChecked();
	}
	
	public boolean isPeakChecked(){
		return peakCheck.isChecked();
	}
	
	private class CheckBoxGroupListener implements
			CompoundButton.OnCheckedChangeListener {
		public CheckBox peakCheck;
		public CheckBox normalCheck;
		public CheckBox minCheck;

		@Override
		public void onCheckedChanged(CompoundButton chb, boolean isChecked) {
			if (!isChecked) {
				// Example: with peak checked and min unchecked, unchecking peak leaves neither
				// checked. Normal is then forced checked and greyed out until peak or min is
				// checked again.
				if (peakCheck.isChecked() || minCheck.isChecked()) {
					normalCheck.setEnabled(true);
				} else {
					normalCheck.setChecked(true);
					normalCheck.setEnabled(false);
				}
			} else {
				normalCheck.setEnabled(true);
			}
		}

	}

}
