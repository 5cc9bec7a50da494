/*
 * Modal prompt for a file name. OK accepts only a non-blank name: a blank one shows an info alert
 * and leaves the dialog open, otherwise the dialog is marked confirmed and dismissed. Cancel uses
 * CancelOnClickListener. Callers read isConfirmed() and getFileName() after the dialog closes.
 */
package com.RenneBex.vespec.spectrum380;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;

public class FileNameDialog extends Dialog {
	private class OkClickListener implements View.OnClickListener {
		private FileNameDialog dialog;
		/**
		 * Set only on the OK path, so closing by cancel or back leaves it false.
		 */
		public boolean confirmed = false;
		
		public OkClickListener(FileNameDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) {
			if (TextUtils.isEmpty(dialog.getFileName())) {
				new AlertDialog.Builder(dialog.getContext()).
				setTitle(R.string.alert_dialog_title_info).setMessage(R.string.file_name_input).
				setPositiveButton(R.string.dialog_button_OK, null).show();
			} else {
				confirmed = true;
				dialog.dismiss(); 
			}
		}
	}
	
	private Button okButton;
	private Button cancelButton;
	private EditText nameField;
	private OkClickListener okListener;
	
	public FileNameDialog(Context context) {
		super(context, R.style.fullHeightDialog);
		
		setContentView(R.layout.dlg_file_name_input);
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		nameField = (EditText)findViewById(R.id.file_name_tbName);
		okListener = new OkClickListener(this);
		bindListeners();
	}
	
	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}
	
	public String getFileName() {
		// Trimmed, so a name of only spaces counts as empty and surrounding spaces never reach the
		// caller.
		return nameField.getText().toString().trim();
	}
	
	public boolean isConfirmed() {
		return okListener.confirmed;
	}
	
}
