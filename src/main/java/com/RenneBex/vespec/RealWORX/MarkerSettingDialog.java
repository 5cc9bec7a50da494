/*
 * Lets the user switch the horizontal and vertical markers on or off. The caller fills the two
 * boxes with setChecks before showing the dialog. After it closes, the caller checks isConfirmed,
 * which reports whether the OK listener dismissed it, before reading the box states.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.CheckBox;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

public class MarkerSettingDialog extends Dialog {
	
	
	private Button okButton;
	private Button cancelButton;
	
	private CheckBox horizontalCheck;
	private CheckBox verticalCheck;
	/**
	 * Kept in a field so isConfirmed can read its dismissed flag after the dialog closes.
	 */
	private DismissOnClickListener okListener;
	
	public MarkerSettingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.marker_setting);
		
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel); 
		horizontalCheck = (CheckBox)findViewById(R.id.marker_chbH); 
		verticalCheck = (CheckBox)findViewById(R.id.marker_chbV); 
		
		okListener = new DismissOnClickListener(this);
		bindListeners();
	}
	
	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}	
	
	/**
	 * Read back through isHorizontalChecked and isVerticalChecked, which return the live box
	 * states whether or not OK was pressed.
	 */
	public void setChecks(boolean showHMarker, boolean showVMarker){
		this.horizontalCheck.setChecked(showHMarker);
		this.verticalCheck.setChecked(showVMarker);
	}
	
	public boolean isHorizontalChecked(){
		return this.horizontalCheck.isChecked();
	}
	
	public boolean isConfirmed()
	{
		return this.okListener.dismissed;
	}
	
	public boolean isVerticalChecked(){
		return this.verticalCheck.isChecked();
	}
}
