/*
 * Collects a server name and IP address, which setServerInfo can prefill. OK checks the trimmed
 * name and then the trimmed IP, and shows an error alert for the first one that is empty while
 * leaving the dialog open. Only when both have text does it mark the dialog confirmed and dismiss
 * it. The caller then checks isConfirmed and reads the two getters.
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

public class ServerInfoDialog extends Dialog {
	private EditText nameEdit;
	private EditText ipEdit;
	private Button okButton; 
	private Button cancelButton; 
	private ServerInfoOkListener okListener;
	
	public ServerInfoDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.server_info_input);

		okButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel); 
		nameEdit = (EditText)findViewById(R.id.server_info_input_tbServerName);
		ipEdit = (EditText)findViewById(R.id.server_info_input_tbServerIP);
		
		// Held in a field so isConfirmed can read its confirmed flag once the dialog is gone.
		okListener = new ServerInfoOkListener(this);
		bindListeners();
	}
	
	private void bindListeners() {
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
	}
	
	public void setServerInfo(String name, String ip){
		this.nameEdit.setText(name);
		this.ipEdit.setText(ip);
	}
	
	public boolean isConfirmed(){
		return this.okListener.confirmed;
	}
	
	public String getServerIp(){
		// OK only checks that this is not empty, so any non-blank text, trimmed, is returned as
		// the address.
		return this.ipEdit.getText().toString().trim();
	}
	
	public String getServerName(){
		return this.nameEdit.getText().toString().trim();
	}
	
	private class ServerInfoOkListener implements View.OnClickListener{
		private ServerInfoDialog dialog;
		public boolean confirmed = false;
		

		public ServerInfoOkListener(ServerInfoDialog dialog) {
			this.dialog = dialog;
		}
		@Override
		public void onClick(View v) {
			// The name is checked before the IP, so when both are blank only the name error
			// appears.
			if (TextUtils.isEmpty(dialog.getServerName())) {
				new AlertDialog.Builder(dialog.getContext())
						.setTitle(R.string.alert_dialog_title_error)
						.setMessage(R.string.server_info_error_name_empty)
						.setPositiveButton(R.string.dialog_button_OK, null)
						.show();
				return;
			}
			
			if (TextUtils.isEmpty(dialog.getServerIp())) {
				new AlertDialog.Builder(dialog.getContext())
						.setTitle(R.string.alert_dialog_title_error)
						.setMessage(R.string.server_info_error_ip_error)
						.setPositiveButton(R.string.dialog_button_OK, null)
						.show();
				return;
			}			
			
			
			// Reached only when both fields are non-blank after trimming.
			confirmed = true;
			dialog.dismiss();
		}		
	}
}
