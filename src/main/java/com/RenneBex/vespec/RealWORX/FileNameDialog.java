/*
 * Asks the user for a file name in a modal dialog. OK is handled by the inner listener, which
 * refuses a blank name with an info alert and keeps the dialog open, or else marks the dialog
 * confirmed and dismisses it. After the dialog closes, a caller checks isConfirmed before reading
 * getFileName.
 */
package com.RenneBex.vespec.RealWORX;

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
	private Button okButton; 
	private Button cancelButton; 
	private EditText nameEdit;
	private FileNameOkListener okListener;
	
	public FileNameDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.file_name_input);
		
		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel); 
		nameEdit = (EditText) findViewById(R.id.file_name_tbName);
		
		// Kept in a field because isConfirmed reads its flag after the dialog has closed.
		okListener = new FileNameOkListener(this);
		bindListeners();
	}
	
	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}	
	
	public boolean isConfirmed() {
		return okListener.confirmed;
	}
	
	public String getFileName(){
		// The text is trimmed, so a name made only of spaces counts as empty in the OK check.
		return nameEdit.getText().toString().trim();
	}
	
	private class FileNameOkListener implements View.OnClickListener {
		private FileNameDialog dialog;
		/**
		 * Set true only by a valid OK press, so closing the dialog any other way leaves it false.
		 */
		public boolean confirmed = false;
		

		public FileNameOkListener(FileNameDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) {
			if (TextUtils.isEmpty(dialog.getFileName())) {
				new AlertDialog.Builder(dialog.getContext())
						.setTitle(R.string.alert_dialog_title_info)
						.setMessage(R.string.file_name_input)
						.setPositiveButton(R.string.dialog_button_OK, null)
						.show();
				return;
			} else {
				confirmed = true;
				dialog.dismiss();
			}
		}
	}
}
