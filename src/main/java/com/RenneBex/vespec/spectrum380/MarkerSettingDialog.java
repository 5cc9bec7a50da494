/*
 * Checkbox dialog for choosing horizontal and vertical markers. OK dismisses through
 * DismissOnClickListener, whose dismissed flag isConfirmed() reports, and cancel uses
 * CancelOnClickListener. The vertical box can be disabled, and both setters keep it unchecked
 * while it is disabled.
 */
package com.RenneBex.vespec.spectrum380;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

public class MarkerSettingDialog extends Dialog {
	private DismissOnClickListener okListener;
	private Button okButton;
	private Button cancelButton;
	private CheckBox horizontalBox;
	private CheckBox verticalBox;
	
	public MarkerSettingDialog(Context context) {
		super(context, R.style.fullHeightDialog);
		setContentView(R.layout.dlg_marker_setting);
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		horizontalBox = (CheckBox)findViewById(R.id.marker_chbH);
		verticalBox = (CheckBox)findViewById(R.id.marker_chbV);
		okListener = new DismissOnClickListener(this);
		bindListeners();
	}
	
	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}
	
	public boolean isConfirmed() {
		return okListener.dismissed;
	}
	
	public boolean isHorizontalChecked() {
		return horizontalBox.isChecked();
	}
	
	public boolean isVerticalChecked() {
		return verticalBox.isChecked();
	}
	
	/**
	 * Disabling also unchecks the box, so isVerticalChecked() returns false afterwards.
	 */
	public void setVerticalEnabled(boolean enabled) {
		verticalBox.setEnabled(enabled);
		if (!enabled) {
			verticalBox.setChecked(false);
		}
	}
	
	/**
	 * Call this after setVerticalEnabled, because vertical is applied only if the box is enabled.
	 * For example, a disabled box with (true, true) gives H checked and V unchecked.
	 */
	public void setCheckedStates(boolean horizontalChecked, boolean verticalChecked) {
		horizontalBox.setChecked(horizontalChecked);
		verticalBox.setChecked(verticalBox.isEnabled() ? verticalChecked : false);
	}
}
