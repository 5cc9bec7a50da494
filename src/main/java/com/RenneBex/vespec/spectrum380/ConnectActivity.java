/*
 * Start screen where the user types or picks a device IP and opens the spectrum view. The last IP
 * is kept in a one-line file in app storage: onCreate loads it into the field, and the connect
 * button saves the field back before passing it to SpectrumClient and starting
 * SpectrumShowActivity. The search button opens SearchDeviceDialog and copies the chosen device
 * into the field when the dialog closes. Back closes SpectrumClient and stops
 * SoftUpdateBroadcaster before finishing.
 */
package com.RenneBex.vespec.spectrum380;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import app.update.discovery.SoftUpdateBroadcaster;

import com.RenneBex.vespec.spectrum380.device.SpectrumClient;

import com.veex.vespec.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public class ConnectActivity extends Activity {
	private Button connectButton;
	private ImageButton searchButton;
	private EditText ipEditText;
	
	/**
	 * Returns the file's first line, or an empty string if the file is missing, empty or
	 * unreadable. Read errors are only printed.
	 */
	private String readSavedIp() {
		String fileName = "VeEx_ip.data";
		File file = new File(getFilesDir().getAbsolutePath(), fileName);
		if (!file.exists()) {
			return "";
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String ip = br.readLine();
			if (ip != null) {
				return ip;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	private void saveIp() {
		String fileName = "VeEx_ip.data";
		File file = new File(getFilesDir().getAbsolutePath(), fileName);
		PrintWriter writer = null;
		try {
			// PrintWriter replaces the file's contents, so only the latest IP is kept. Errors are
			// printed and the connect flow goes on anyway.
			writer = new PrintWriter(file);
			writer.println(ipEditText.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
	
	private void bindListeners() {
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final SearchDeviceDialog dialog = new SearchDeviceDialog(ConnectActivity.this);
				dialog.setTitle(R.string.search_device_title);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialogInterface) {
						// Closing the dialog without a selection leaves the field as typed.
						if (dialog.isDeviceSelected()) {
							ipEditText.setText(dialog.getSelectedDevice());
						}
					}
				});
				dialog.show();
			}
		});
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveIp();
				// The field text is saved and assigned before the next screen starts, even when it
				// is empty.
				SpectrumClient.getInstance().deviceName = ipEditText.getText().toString();
				Intent intent = new Intent(ConnectActivity.this, SpectrumShowActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		SpectrumClient.getInstance().close();
		SoftUpdateBroadcaster.stop();
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_connect);
		connectButton = (Button) findViewById(R.id.connect_btConnect);
		searchButton = (ImageButton) findViewById(R.id.connect_btSearch);
		ipEditText = (EditText) findViewById(R.id.connect_tbCX380IP);
		
		bindListeners();
		ipEditText.setText(readSavedIp());
	}

}
