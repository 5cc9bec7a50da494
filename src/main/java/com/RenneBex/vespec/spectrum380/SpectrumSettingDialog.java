/*
 * Edits one sweep configuration: the start and end values, the attenuation, RBW and VBW choices,
 * and a sweep rate whose allowed values depend on the RBW choice and on whether the span is zero.
 * setSettings loads a settings object into the widgets, mapping stored indexes back to spinner
 * positions through the lookup tables. getSettings builds a new object from the widgets in the
 * opposite direction. Finishing an edit of start or end, or picking an RBW, recomputes the rate
 * choices through updateOptions.
 */
package com.RenneBex.vespec.spectrum380;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.RenneBex.vespec.spectrum380.sweep.SpectrumSettings;
import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;
import com.selnovio.lib.ui.Dialogs;
import com.selnovio.lib.ui.DismissOnClickListener;

public class SpectrumSettingDialog extends Dialog {
	
	private EditText startEdit;
	private EditText endEdit;
	private Spinner sweepSpinner;
	private Spinner attenSpinner;
	private Spinner rbwSpinner;
	private Spinner vbwSpinner;
	private Button okButton;
	private Button cancelButton;
	
	/**
	 * Filled at runtime by updateOptions instead of from a resource, so its items change with the
	 * span and the RBW choice.
	 */
	private ArrayAdapter<String> sweepAdapter;
	
	private DismissOnClickListener okListener;
	/**
	 * Shown in no widget; it is only carried from setSettings to getSettings, and stays 0 if
	 * setSettings was never called.
	 */
	private int unit;
	
	public SpectrumSettingDialog(Context context) {
		super(context, R.style.fullHeightDialog);
		setContentView(R.layout.dlg_spectrum_setting);
		
		startEdit = (EditText) findViewById(R.id.spectrum_setting_tbStart);
		endEdit = (EditText) findViewById(R.id.spectrum_setting_tbEnd);
		sweepSpinner = (Spinner) findViewById(R.id.spectrum_setting_cbSweep);
		attenSpinner = (Spinner) findViewById(R.id.spectrum_setting_cbAtten);
		rbwSpinner = (Spinner) findViewById(R.id.spectrum_setting_cbRBW);
		vbwSpinner = (Spinner) findViewById(R.id.spectrum_setting_cbVBW);
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		
		sweepAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		sweepSpinner.setAdapter(sweepAdapter);
		
		okListener = new DismissOnClickListener(this);
		
		bindEvents();
	}
	
	private void bindEvents() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
		
		TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				CharSequence text = v.getText();
				// An empty field is replaced by 0.0 so that it always holds a number when it is
				// parsed.
				if (text == null || text.length() == 0)
					v.setText("0.0");
				updateOptions();
				// Returning false leaves the action unconsumed, so the keyboard's default handling
				// still runs.
				return false;
			}
		};
		
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateOptions();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		
		startEdit.setOnEditorActionListener(editorListener);
		endEdit.setOnEditorActionListener(editorListener);
		
		// Only RBW drives the rate choices; the attenuation and VBW spinners have no listener
		// here.
		rbwSpinner.setOnItemSelectedListener(spinnerListener);
	}
	
	/** Refills the sweep choices from the selected RBW window and whether the span is zero. */
	private void updateOptions() {
		float start = Dialogs.parseField(startEdit);
		float end = Dialogs.parseField(endEdit);

		// A zero span means start equals end, for example 100.0 and 100.0.
		if ((end - start) == 0) {
			// Window values 0 to 4 select the choices: a zero span offers rates from 10 up to 300,
			// and a nonzero span offers the same ladder shifted one step up, from 30 to 1000. For
			// example, value 2 gives 30, 100 and 300 here, and 100, 300 and 1000 below. Any other
			// value returns before the notify and leaves the previous choices in place.
			switch (SpectrumSettings.windowTable[rbwSpinner.getSelectedItemPosition()]) {
			case 0:
				sweepAdapter.clear();
				sweepAdapter.add("300");
				break;
			case 1:
				sweepAdapter.clear();
				sweepAdapter.add("100");
				sweepAdapter.add("300");
				break;
			case 2:
				sweepAdapter.clear();
				sweepAdapter.add("30");
				sweepAdapter.add("100");
				sweepAdapter.add("300");
				break;
			case 3:
			case 4:
				sweepAdapter.clear();
				sweepAdapter.add("10");
				sweepAdapter.add("30");
				sweepAdapter.add("100");
				sweepAdapter.add("300");
				break;
			default:
				return;
			}
		} else {
			switch (SpectrumSettings.windowTable[rbwSpinner.getSelectedItemPosition()]) {
			case 0:
				sweepAdapter.clear();
				sweepAdapter.add("1000");
				break;
			case 1:
				sweepAdapter.clear();
				sweepAdapter.add("300");
				sweepAdapter.add("1000");
				break;
			case 2:
				sweepAdapter.clear();
				sweepAdapter.add("100");
				sweepAdapter.add("300");
				sweepAdapter.add("1000");
				break;
			case 3:
			case 4:
				sweepAdapter.clear();
				sweepAdapter.add("30");
				sweepAdapter.add("100");
				sweepAdapter.add("300");
				sweepAdapter.add("1000");
				break;
			default:
				return;
			}
		}
		sweepAdapter.notifyDataSetChanged();
	}
	
	public SpectrumSettings getSettings() {
		SpectrumSettings setting = new SpectrumSettings();
		setting.low = Dialogs.parseField(startEdit);
		setting.high = Dialogs.parseField(endEdit);
		// Each table maps a spinner position to the stored index; setSettings searches the same
		// tables in reverse.
		setting.scaleIndex = SpectrumSettings.scaleTable[attenSpinner.getSelectedItemPosition()];
		setting.windowIndex = SpectrumSettings.windowTable[rbwSpinner.getSelectedItemPosition()];
		setting.stepIndex = SpectrumSettings.stepTable[vbwSpinner.getSelectedItemPosition()];
		// The rate is the text of the chosen sweep item parsed as an integer; for example,
		// position 1 of 100, 300 and 1000 gives 300.
		setting.rate = Integer.parseInt(sweepAdapter.getItem(sweepSpinner.getSelectedItemPosition()));
		setting.unit = unit;
		return setting;
	}
	
	public void setSettings(SpectrumSettings settings) {
		unit = settings.unit;
		startEdit.setText(String.valueOf(settings.low));
		endEdit.setText(String.valueOf(settings.high));
		// If no entry in the table matches, no selection call is made and the spinner keeps its
		// current position; the same holds for the next two loops.
		for (int i = 0; i < SpectrumSettings.scaleTable.length; i++) {
			if (SpectrumSettings.scaleTable[i] == settings.scaleIndex) {
				attenSpinner.setSelection(i);
				break;
			}
		}
		for (int i = 0; i < SpectrumSettings.windowTable.length; i++) {
			if (SpectrumSettings.windowTable[i] == settings.windowIndex) {
				rbwSpinner.setSelection(i);
				break;
			}
		}
		for (int i = 0; i < SpectrumSettings.stepTable.length; i++) {
			if (SpectrumSettings.stepTable[i] == settings.stepIndex) {
				vbwSpinner.setSelection(i);
				break;
			}
		}
		
		// The rate list depends on the RBW chosen above, so updateOptions has to run after that
		// selection and before the rate text is matched. A rate that is not in the new list, for
		// example 10 with a nonzero span, makes no selection call.
		String rate = String.valueOf(settings.rate);
		updateOptions();
		int count = sweepAdapter.getCount();
		for (int i = 0; i < count; i++) {
			if (sweepAdapter.getItem(i).equals(rate)) {
				sweepSpinner.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Reads the flag held by the OK button's listener; the cancel button uses a different
	 * listener.
	 */
	public boolean isConfirmed() {
		return okListener.dismissed;
	}
}
