/*
 * Edits four marker values: V1 and V2 in MHz, H1 and H2 in dBmV or dBuV. setMarkerValues fills the
 * fields and focuses one, setHorizontalUnit picks the H captions, and after an OK dismissal
 * (isConfirmed()) callers read the fields back as floats. The V labels are set once in the
 * constructor, while the H labels change only through setHorizontalUnit, so they keep the layout's
 * text until it is called.
 */
package com.RenneBex.vespec.spectrum380;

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
	private DismissOnClickListener okListener;
	private Button okButton;
	private Button cancelButton;
	private EditText v1Field;
	private EditText v2Field;
	private EditText h1Field;
	private EditText h2Field;
	private TextView v1Label;
	private TextView v2Label;
	private TextView h1Label;
	private TextView h2Label;
	
	/**
	 * Field initializers run after super(context, ...) returns, so getContext() already has the
	 * context here.
	 */
	private final String v1Caption = "V1(" + getContext().getString(R.string.spectrum_show_MHz) + ")";
	private final String v2Caption = "V2(" + getContext().getString(R.string.spectrum_show_MHz) + ")";
	private final String h1DbmvCaption = "H1(" + getContext().getString(R.string.spectrum_show_dBmV) + ")";
	private final String h2DbmvCaption = "H2(" + getContext().getString(R.string.spectrum_show_dBmV) + ")";
	private final String h1DbuvCaption = "H1(" + getContext().getString(R.string.spectrum_show_dBuV) + ")";
	private final String h2DbuvCaption = "H2(" + getContext().getString(R.string.spectrum_show_dBuV) + ")";
	
	public MarkerValueDialog(Context context) {
		super(context, R.style.fullHeightDialog);
		setContentView(R.layout.dlg_marker_value);
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		v1Field = (EditText)findViewById(R.id.marker_value_tbV1);
		v2Field = (EditText)findViewById(R.id.marker_value_tbV2);
		h1Field = (EditText)findViewById(R.id.marker_value_tbH1);
		h2Field = (EditText)findViewById(R.id.marker_value_tbH2);
		v1Label = (TextView)findViewById(R.id.marker_value_lbV1);
		v2Label = (TextView)findViewById(R.id.marker_value_lbV2);
		h1Label = (TextView)findViewById(R.id.marker_value_lbH1);
		h2Label = (TextView)findViewById(R.id.marker_value_lbH2);
		v1Label.setText(v1Caption);
		v2Label.setText(v2Caption);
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
	
	/**
	 * Float.parseFloat throws NumberFormatException on empty or non-numeric text, so a cleared or
	 * edited-to-garbage field fails here. The same applies to the other three getters.
	 */
	public float getV1Value() {
		return Float.parseFloat(v1Field.getText().toString());
	}
	
	public float getV2Value() {
		return Float.parseFloat(v2Field.getText().toString());
	}
	
	public float getH1Value() {
		return Float.parseFloat(h1Field.getText().toString());
	}
	
	public float getH2Value() {
		return Float.parseFloat(h2Field.getText().toString());
	}
	
	public void setMarkerValues(float v1, float v2, float h1, float h2, int focusIndex) {
		// Locale.US keeps '.' as the decimal separator so Float.parseFloat can read the text back.
		// For example, 3.14159 shows as 3.142 in a V field and 3.14 in an H field.
		v1Field.setText(String.format(Locale.US, "%.3f", v1));
		v2Field.setText(String.format(Locale.US, "%.3f", v2));
		h1Field.setText(String.format(Locale.US, "%.2f", h1));
		h2Field.setText(String.format(Locale.US, "%.2f", h2));
		// A focusIndex outside 0 to 3 leaves focus where it is.
		switch (focusIndex) {
		case 0:
			v1Field.requestFocus();
			break;
			
		case 1:
			v2Field.requestFocus();
			break;
			
		case 2:
			h1Field.requestFocus();
			break;
			
		case 3:
			h2Field.requestFocus();
			break;
		}
	}
	
	public void setHorizontalUnit(int unitIndex) {
		// Index 0 selects dBmV, and any other index selects dBuV.
		if (unitIndex == 0) {
			h1Label.setText(h1DbmvCaption);
    		h2Label.setText(h2DbmvCaption);
		} else {
			h1Label.setText(h1DbuvCaption);
    		h2Label.setText(h2DbuvCaption);
		}
	}
}
