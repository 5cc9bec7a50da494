/*
 * Runs the login screen for a server session and opens spectrum views for recently used ports. The
 * current LoginState decides what the connect button does: DisconnectedState validates the fields
 * and logs in, ConnectedState logs out, and each state's constructor reshapes the views, so a
 * state can only be built once onCreate has found them. Work started under progress dialogs
 * reports back by posting integer codes to handler, which switches state, shows alerts and starts
 * other activities. A KickoutListener registered with SessionManager turns a session reset into
 * code 258. The server choice and field contents survive recreation through the instance-state
 * bundle.
 */
package com.RenneBex.vespec.v_igm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;
import com.RenneBex.vespec.v_igm.model.IgmServer;
import com.RenneBex.vespec.v_igm.model.NamePortInfo;
import com.RenneBex.vespec.v_igm.model.RecentPort;
import com.RenneBex.vespec.v_igm.model.RecentPortStore;
import com.RenneBex.vespec.v_igm.connection.ResetListener;
import com.RenneBex.vespec.v_igm.connection.SessionManager;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;

public class LoginActivity extends Activity {
	/**
	 * A state's constructor applies its view layout; performAction() is what the connect button
	 * runs while that state is current.
	 */
	private interface LoginState {
		void performAction();
	}

    private LinearLayout loginInput;
    private LinearLayout actionPanel;
    private TextView loggedUserView;
    private TextView serverView;
    private EditText userIdField;
    private EditText passwordField;
    private CheckBox saveUserCheck;
    private Button connectButton;
    private Button portSearchButton;
    private Button port1Button;
    private Button port2Button;
    private Button port3Button;

    /**
     * Set from the server selection result, passed to login(), and kept across recreation.
     */
    private String serverName;
    private String serverIp;
    private LoginState state;
    
    /**
     * Bound to the looper of the thread that creates the Activity; msg.what selects the step and
     * msg.obj carries the port info for code 260.
     */
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 257: // login succeeded
				state = new ConnectedState();

				// Save the login details when requested.
				if (saveUserCheck.isChecked()) {
					// Done only when the checkbox is ticked at the moment login succeeds; the
					// entry is built from the session's values and stored under the app's files
					// directory.
					IgmServer server = new IgmServer(
					        SessionManager.getInstance().deviceId,
					        SessionManager.getInstance().address);
					server.userName = SessionManager.getInstance().getUsername();
					server.passwordText = SessionManager.getInstance().getPassword();

					IgmServer.upsert(server, getFilesDir().getAbsolutePath());
				}
			    
			    // With no recent ports stored, the user is sent straight to port selection, since
			    // the three quick-port buttons would all be blank.
			    if(RecentPortStore.getInstance().getEntries().length == 0) {
			    	startActivity(new Intent(LoginActivity.this, PortSelectActivity.class));
			    }
				break;
			case 256: // login failed
				new AlertDialog.Builder(LoginActivity.this)
		        	.setTitle(R.string.alert_dialog_title_error)
		            .setMessage(R.string.login_connect_failed)
		            .setPositiveButton(R.string.dialog_button_OK, null)
		            .show();
				// fall through
			case 259: // logged out
				// Reached by both 256 and 259; building DisconnectedState re-enables the inputs
				// and shows the login panel.
				state = new DisconnectedState();
				break;
			case 260: // port info received
				Object portInfo = msg.obj; 

				// A null obj comes from fetchSpectrum() returning null in PortClickListener.
				if (portInfo == null) {
					new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.alert_dialog_title_error)
						.setMessage(R.string.port_select_no_igm_info)
						.setPositiveButton(R.string.dialog_button_OK, null)
						.show();
				}
				else {
					NamePortInfo info = (NamePortInfo) portInfo;
					// The name and port are handed to SpectrumManager before SpectrumShowActivity
					// starts.
					SpectrumManager.getInstance().address = info.name;
					SpectrumManager.getInstance().spectrumMode = info.port;
					
					LoginActivity.this.startActivity(new Intent(LoginActivity.this, SpectrumShowActivity.class));
				}
				break;
			case 258: // kicked out by the server
				// The session is reset only while still logged in, so one that has already ended
				// is not reset again.
				if (SessionManager.getInstance().isLoggedIn()) {
					SessionManager.getInstance().resetSession();
				}
				
				// Static, so it outlives this Activity instance; onResume() shows the kick-out
				// dialog again while it is set, and only pressing OK clears it, as the dialog
				// cannot be cancelled.
				kickedOut = true;
				
				new AlertDialog.Builder(LoginActivity.this)
		        	.setTitle(R.string.alert_dialog_title_info)
		            .setMessage(R.string.login_kickout)
		            .setPositiveButton(R.string.dialog_button_OK, new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		    				kickedOut = false;
		    			}
		            })
		            .setCancelable(false)
		            .show();
				state = new DisconnectedState();
				break;
			default:
				break;
			}
		}
    };
    
    /**
     * Added in bindListeners() and removed in onDestroy(), so each Activity instance registers it
     * once.
     */
    private KickoutListener kickoutListener = new KickoutListener();
    private static boolean kickedOut = false;

    /**
     * Called once from onCreate() after all views are found; the connect button runs whichever
     * state is current at click time.
     */
    private void bindListeners() {
    	SessionManager.getInstance().addListener(kickoutListener);
    	
	    serverView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 1 is what onActivityResult() matches to read the chosen server.
				startActivityForResult(new Intent(LoginActivity.this, ServerSelectActivity.class), 1);
			}
	    });
	    
	    connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				state.performAction();
			}
	    });
	    
	    portSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, PortSelectActivity.class));
			}
	    });
	    
	    // The three buttons share one listener class; the recent port each opens comes from the
	    // tag set in onResume().
	    port1Button.setOnClickListener(new PortClickListener());
	    port2Button.setOnClickListener(new PortClickListener());
	    port3Button.setOnClickListener(new PortClickListener());
    }

    /**
     * Logged-out state: inputs enabled and the login panel shown.
     */
    private class DisconnectedState implements LoginState {
    	public DisconnectedState() {
    		connectButton.setText(R.string.login_Connect);
    		loginInput.setVisibility(View.VISIBLE);
    	    actionPanel.setVisibility(View.GONE);
    	    
    	    serverView.setEnabled(true);
    	    userIdField.setEnabled(true);
    	    passwordField.setEnabled(true);
    	}
		
		@Override
		public void performAction() {
			// Check input
            if (TextUtils.isEmpty(userIdField.getText().toString().trim())
            		|| TextUtils.isEmpty(passwordField.getText().toString().trim())
            		|| TextUtils.isEmpty(serverView.getText().toString().trim())) {
                
                // All three fields must be non-empty after trimming; serverView holds the "name
                // ip" text set in onActivityResult().
                new AlertDialog.Builder(LoginActivity.this)
                	.setTitle(R.string.alert_dialog_title_error)
                    .setMessage(R.string.login_need_server_user_psw)
                    .setPositiveButton(R.string.dialog_button_OK, null)
                    .show();
                return; 
            } else {
            	
		        // Login runs in the progress dialog's runnable with the trimmed fields; its
		        // outcome reaches the UI only as code 257 or 256 posted to the handler.
		        Dialogs.showCancelableProgress(LoginActivity.this,
		        		LoginActivity.this.getText(R.string.login_connecting),
		        		LoginActivity.this.getText(R.string.alert_dialog_wait),
		        		new Runnable() {
			        		@Override
			        		public void run() {
			            		if (SessionManager.getInstance().login(serverName, serverIp,
			                			userIdField.getText().toString().trim(),
			                			passwordField.getText().toString().trim())) {
			            			handler.sendMessage(Message.obtain(handler, 257, null));
			            		} else {
			            			handler.sendMessage(Message.obtain(handler, 256, null));
			            		}
			        		}
		        		}
						, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
						        // Cancelling runs cancelLogin under a second progress dialog.
						        Dialogs.runWithProgress(LoginActivity.this,
						        		LoginActivity.this.getText(R.string.login_canceling),
						        		LoginActivity.this.getText(R.string.alert_dialog_wait),
						        		new Runnable() {
											@Override
											public void run() {
												SessionManager.getInstance().cancelLogin();
											}
										});
							}
						}
		        );
	        }
		}
    }
    
    /**
     * Logged-in state: shows user@address, hides the login inputs and turns the button into
     * disconnect.
     */
    private class ConnectedState implements LoginState {
    	public ConnectedState() {
    		loggedUserView.setText(SessionManager.getInstance().getUsername() + "@"
            		+ SessionManager.getInstance().address);
    		connectButton.setText(R.string.login_Disconnect);
    		loginInput.setVisibility(View.GONE);
    	    actionPanel.setVisibility(View.VISIBLE);
    	    
    	    serverView.setEnabled(false);
    	    userIdField.setEnabled(false);
    	    passwordField.setEnabled(false);
    	}

		@Override
		public void performAction() {
            Dialogs.showProgressWithDismiss(LoginActivity.this,
            		LoginActivity.this.getText(R.string.login_disconnecting),
            		LoginActivity.this.getText(R.string.alert_dialog_wait),
            		new Runnable() {
						@Override
						public void run() {
							// resetSession() runs under the dialog; the dismiss listener then
							// posts 259, which builds DisconnectedState again.
							SessionManager.getInstance().resetSession();
						}
					}
            		, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(
								DialogInterface dialog) {
		            		handler.sendMessage(Message.obtain(handler, 259, null));
							
						}
            		});
            
            // The state switches as soon as the logout dialog is started; code 259 rebuilds it
            // once the dialog is dismissed.
            state = new DisconnectedState();
		}
    }
    
    /**
     * Posts code 258 so the kick-out handling runs in the handler instead of the caller's thread.
     */
    private class KickoutListener implements ResetListener {
		@Override
		public void onReset() {
    		handler.sendMessage(Message.obtain(handler, 258, null));
		}
    }
    
    private class PortClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();

			// Empty slots carry a null tag from onResume(), so clicking them does nothing.
			if (tag == null) {
				return;
			}
			
			final RecentPort recentPort = (RecentPort) tag;
			
	        Dialogs.runWithProgress(LoginActivity.this,
	        		LoginActivity.this.getText(R.string.port_select_connecting),
	        		getText(R.string.alert_dialog_wait), new Runnable() {
	        			@Override
	        			public void run() {
	        				// The chosen port is recorded and saved before connecting, so it is
	        				// listed among the recent ports when onResume() next reloads the
	        				// store.
	        				RecentPortStore.getInstance().add(recentPort);
	        				RecentPortStore.getInstance().save(getFilesDir().getAbsolutePath());
	        				
	    					// SpectrumManager gets the device type, channel and label;
	    					// fetchSpectrum()'s result is then posted as code 260, null included.
	    					SpectrumManager.getInstance().deviceName = recentPort.deviceType;
	    					SpectrumManager.getInstance().channel = recentPort.channel;
	    					SpectrumManager.getInstance().serialNumber = recentPort.label;
	        				
	        				handler.sendMessage(Message.obtain(handler,
	        						260,
	        						SessionManager.getInstance().fetchSpectrum(recentPort.name, recentPort.port)));
	        			}
	        		});
		}
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only the server-selection request that returned RESULT_OK is handled; a cancelled pick
        // leaves the fields unchanged.
        if (requestCode ==  1) {
        	if (resultCode == Activity.RESULT_OK) {
				serverName = data.getStringExtra("SERVER_NAME");
				serverIp = data.getStringExtra("SERVER_IP");
				// This combined "name  ip" text is what performAction() checks for emptiness.
				serverView.setText(serverName + "  " + serverIp);
				
				String userName = data.getStringExtra("USER_ID");
				userIdField.setText(userName);
				
				String password = data.getStringExtra("PASSWORD");
				passwordField.setText(password);
        	}
        }
    }

    @Override
    public void onBackPressed() {
		// Leaving the screen ends the session, disconnects and resets SpectrumManager before the
		// Activity finishes.
		SessionManager.getInstance().resetSession();
		SessionManager.getInstance().disconnect();
		SpectrumManager.getInstance().onReset();
    	finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.login);
        loginInput = (LinearLayout) findViewById(R.id.login_input);
        actionPanel = (LinearLayout) findViewById(R.id.login_action);
        loggedUserView = (TextView)findViewById(R.id.login_logged_user);
        serverView = (TextView) findViewById(R.id.login_server);
        userIdField = (EditText) findViewById(R.id.login_user_id);
        passwordField = (EditText) findViewById(R.id.login_password);
        
        saveUserCheck = (CheckBox) findViewById(R.id.login_save_user_info_chk);
        connectButton = (Button)findViewById(R.id.login_btConnect);
        portSearchButton = (Button) findViewById(R.id.login_btPortSearch);
        port1Button = (Button) findViewById(R.id.login_btPort1);
        port2Button = (Button) findViewById(R.id.login_btPort2);
        port3Button = (Button) findViewById(R.id.login_btPort3);
        
        // The views must be found before this line, since DisconnectedState's constructor changes
        // them.
        state = new DisconnectedState();
        
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener() call in bindListeners().
        SessionManager.getInstance().removeListener(kickoutListener);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        
		// Keys match those written in onSaveInstanceState(); the state is rebuilt from
		// SessionManager's login status, not from the bundle.
		serverName = savedInstanceState.getString("STATE_SERVER_NAME");
		serverIp = savedInstanceState.getString("STATE_SERVER_IP");

		loggedUserView.setText(SessionManager.getInstance().getUsername() + "@"
				+ SessionManager.getInstance().address);
		serverView.setText(savedInstanceState.getString("STATE_SERVER_TEXT"));
		userIdField.setText(savedInstanceState.getString("STATE_USER_NAME_TXT"));
		passwordField.setText(savedInstanceState.getString("STATE_PASSWORD_TXT"));
		saveUserCheck.setChecked(savedInstanceState.getBoolean("STATE_SAVE_USER"));
		
		state = SessionManager.getInstance().isLoggedIn() ?
        		new ConnectedState() : new DisconnectedState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	    // Update the list with recent searches.
		RecentPortStore.getInstance().load(getFilesDir().getAbsolutePath());
		
		RecentPort[] entries = RecentPortStore.getInstance().getEntries(); 
		
		// Up to three recent ports fill the buttons in order; with two entries the third button is
		// blanked and its tag set to null so PortClickListener ignores it.
		if (entries.length > 0) {
			port1Button.setText(entries[0].toString());
			port1Button.setTag(entries[0]);
		}
		else {
			port1Button.setText("");
			port1Button.setTag(null);
		}
		
		if (entries.length > 1) {
			port2Button.setText(entries[1].toString());
			port2Button.setTag(entries[1]);
		}
		else {
			port2Button.setText("");
			port2Button.setTag(null);
		}
		
		if (entries.length > 2) {
			port3Button.setText(entries[2].toString());
			port3Button.setTag(entries[2]);
		}
		else {
			port3Button.setText("");
			port3Button.setTag(null);
		}
		
		// Shows the kick-out dialog again if it was not confirmed before this Activity was
		// recreated.
		if (kickedOut) {
			new AlertDialog.Builder(LoginActivity.this)
	        	.setTitle(R.string.alert_dialog_title_info)
	            .setMessage(R.string.login_kickout)
	            .setPositiveButton(R.string.dialog_button_OK, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				kickedOut = false;
	    			}
	            })
	            .setCancelable(false)
	            .show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Each value is read back under the same key in onRestoreInstanceState().
		outState.putString("STATE_SERVER_NAME", serverName);
		outState.putString("STATE_SERVER_IP", serverIp);
		outState.putString("STATE_SERVER_TEXT", serverView.getText().toString());
		outState.putString("STATE_USER_NAME_TXT", userIdField.getText().toString());
		outState.putString("STATE_PASSWORD_TXT", passwordField.getText().toString());
		outState.putBoolean("STATE_SAVE_USER", saveUserCheck.isChecked());
		
		super.onSaveInstanceState(outState);
	}
}
