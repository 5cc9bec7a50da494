/*
 * Edits the positions of two vertical markers, V1 and V2 in MHz, and two horizontal markers, H1
 * and H2, in a level unit. The caller fills the fields and picks the focused one with setValues,
 * and sets the H labels with setHorizontalUnit. After the dialog closes, it checks isConfirmed and
 * parses each field with its getter.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.DismissOnClickListener;

import java.util.Locale;

public class MarkerValueDialog extends Dialog {
	private Button okButton;
	private Button cancelButton;
	private EditText v1Edit;
	private EditText v2Edit;
	private EditText h1Edit;
	private EditText h2Edit;
	private DismissOnClickListener okListener;
	
	private TextView v1Label;
	private TextView v2Label;
	private TextView h1Label;
	private TextView h2Label;
	
	/**
	 * Field initializers run after the super constructor returns, so getContext already has the
	 * context passed to this constructor.
	 */
	private final String vLabel1Text = "V1(" + getContext().getString(R.string.spectrum_show_MHz) + ")";
	private final String vLabel2Text = "V2(" + getContext().getString(R.string.spectrum_show_MHz) + ")";
	private final String hDbmvH1Text = "H1(" + getContext().getString(R.string.spectrum_show_dBmV) + ")";
	private final String hDbmvH2Text = "H2(" + getContext().getString(R.string.spectrum_show_dBmV) + ")";
	private final String hDbuvH1Text = "H1(" + getContext().getString(R.string.spectrum_show_dBuV) + ")";
	private final String hDbuvH2Text = "H2(" + getContext().getString(R.string.spectrum_show_dBuV) + ")";
	
	public MarkerValueDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.marker_value);

		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		v1Edit = (EditText)findViewById(R.id.marker_value_tbV1);
		v2Edit = (EditText)findViewById(R.id.marker_value_tbV2);
		h1Edit = (EditText)findViewById(R.id.marker_value_tbH1);
		h2Edit = (EditText)findViewById(R.id.marker_value_tbH2);
		
		this.v1Label = (TextView)findViewById(R.id.marker_value_lbV1);
		this.v2Label = (TextView)findViewById(R.id.marker_value_lbV2);
		this.h1Label = (TextView)findViewById(R.id.marker_value_lbH1);
		this.h2Label = (TextView)findViewById(R.id.marker_value_lbH2);
		// Only the V labels are fixed here; the H labels keep their layout text until
		// setHorizontalUnit is called.
		this.v1Label.setText(this.vLabel1Text);
		this.v2Label.setText(this.vLabel2Text);
		

		okListener = new DismissOnClickListener(this);
		bindListeners();
	}

	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}

	public float getH1Value(){
		// Float.parseFloat throws NumberFormatException on empty or non-numeric text, and the
		// other getters behave the same way.
		return Float.parseFloat(this.h1Edit.getText().toString());
	}
	
	public void setValues(float v1, float v2, float h1, float h2, int focusIndex){
		// Locale.US forces a dot as the decimal mark, so the text parses back with
		// Float.parseFloat. V values get three decimals and H values two, so 55.25 shows as 55.250
		// and an H of -3.456 as -3.46.
		this.v1Edit.setText(String.format(Locale.US, "%.3f", v1));
		this.v2Edit.setText(String.format(Locale.US, "%.3f", v2));
		this.h1Edit.setText(String.format(Locale.US, "%.2f", h1));
		this.h2Edit.setText(String.format(Locale.US, "%.2f", h2));
		
		EditText focusEdit;
		// Index 0 to 3 picks V1, V2, H1 or H2; any other value returns without moving focus.
		switch(focusIndex){
		case 0:
			focusEdit = this.v1Edit;
			break;
		case 1:
			focusEdit = this.v2Edit;
			break;
		case 2:
			focusEdit = this.h1Edit;
			break;
		case 3:
			focusEdit = this.h2Edit;
			break;
		default:
			return;
		}
		
		focusEdit.requestFocus();
	}
	
	public void setHorizontalUnit(int unit){
		// 0 selects dBmV, anything else dBuV
		if(unit == 0){
			this.h1Label.setText(this.hDbmvH1Text);
			this.h2Label.setText(this.hDbmvH2Text);
		}
		else{
			this.h1Label.setText(this.hDbuvH1Text);
			this.h2Label.setText(this.hDbuvH2Text);
		}
	}
	
	public float getH2Value(){
		return Float.parseFloat(this.h2Edit.getText().toString());
	}
	
	public boolean isConfirmed() {
		return this.okListener.dismissed;
	}
	
	
	public float getV1Value(){
		return Float.parseFloat(this.v1Edit.getText().toString());
	}
	
	public float getV2Value(){
		return Float.parseFloat(this.v2Edit.getText().toString());
	}
	

}
