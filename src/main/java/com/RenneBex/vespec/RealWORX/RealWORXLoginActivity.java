/*
 * Runs the login screen for a RealWORX server. Picking a server through ServerSelectActivity calls
 * loadRegions, which fetches the region list, the server version and the realview port over HTTP.
 * The Connect button then defers to the current ConnectionState: DisconnectedState posts the
 * credentials to /auth/login, and ConnectedState disconnects. Work handed to Dialogs runnables
 * reports back only by posting message codes to the handler, which swaps the state, saves the
 * server, shows dialogs or starts the next activity. Each state's constructor resets the button
 * text and input enabling, so assigning a state also refreshes the screen.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.veex.vespec.R;

import com.RenneBex.vespec.RealWORX.connection.ConnectionManager;
import com.RenneBex.vespec.RealWORX.connection.DeviceConnection;
import com.RenneBex.vespec.RealWORX.connection.DisconnectListener;
import com.RenneBex.vespec.RealWORX.storage.Label;
import com.RenneBex.vespec.RealWORX.storage.RecentPort;
import com.RenneBex.vespec.RealWORX.storage.RecentPortStore;
import com.RenneBex.vespec.RealWORX.storage.Server;
import com.RenneBex.vespec.RealWORX.storage.ServerAddress;
import app.network.client.RealWorxClient;
import app.update.util.VersionOrder;
import com.selnovio.lib.ui.Dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealWORXLoginActivity extends Activity
{
	/**
	 * Static, so it outlives this activity instance. It is set on kick-out and cleared either by
	 * the dialog's OK button or by onResume after it shows the notice again.
	 */
	private static boolean kickedOut = false;
	
	/**
	 * Codes carried in msg.what. Each case in handleMessage matches one code, so the values must
	 * stay distinct.
	 */
	private static final int CONNECTED = 257;	
	private static final int CONNECT_FAILED = 256;
	private static final int DISCONNECTED = 259;
	private static final int KICKOUT = 258;
	private static final int PORT_REQUESTED = 260;
	private static final int UPDATE_REGIONS = 261;
	private static final int NO_REGION_INDEX = 262;
	private static final int NO_WS_CONNECT = 263;
		
	/**
	 * Shared client whose endpoint is set before login and which is disconnected on toggle. The
	 * connect runnable fetches it again if the field is null.
	 */
	private RealWorxClient connection = RealWorxClient.getInstance();
	
	/**
	 * Built with the no-argument constructor during field initialisation, so it binds to the
	 * looper of the thread creating the activity. handleMessage runs there, which is what lets it
	 * touch widgets.
	 */
	private Handler handler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {	    
	    	Toast t;

	    	switch (msg.what)
	    	{
	    		case CONNECT_FAILED:
	    			new AlertDialog.Builder(RealWORXLoginActivity.this)
						.setTitle(R.string.alert_dialog_title_error)
						.setMessage(R.string.login_connect_failed)
						.setPositiveButton(R.string.dialog_button_OK, null).show(); 
	    			// Returning to DisconnectedState re-enables the inputs and resets the button
	    			// text through that state's constructor.
	    			state = new DisconnectedState();
	    			break; 	    			
    			case CONNECTED:
    				state = new ConnectedState();
    				Server server;
    				// An unchecked box still saves the server, but with an empty login and
    				// password.
    				if (saveUserCheck.isChecked())
    				{    					
    					server = new Server(serverName, serverIp);
    					server.login = userIdInput.getText().toString();    			
    					server.password = passwordInput.getText().toString();
    				} 
    				else
    				{
    					server = new Server(serverName, serverIp);
    					server.password = "";
    					server.login = "";
    				}
    				// The server entry is written under the app's private files directory.
    				Server.saveServer(server, getFilesDir().getAbsolutePath());
    				Intent intent = new Intent(RealWORXLoginActivity.this, 
    						AnalyzerSelectActivity.class);
    				intent.putExtra("server_name", serverName);
    				intent.putExtra("server_ip", serverIp);
    				// regionId travels as a string extra, so 7 becomes "7".
    				intent.putExtra("region", String.valueOf(regionId));
    				startActivity(intent);
    				break;
    			case PORT_REQUESTED:
    				// A null object means no address was supplied. The error dialog is shown and
    				// the method returns without touching state.
    				if (msg.obj == null)
    				{
    					new AlertDialog.Builder(RealWORXLoginActivity.this)
							.setTitle(R.string.alert_dialog_title_error)
							.setMessage(R.string.port_select_no_igm_info)
							.setPositiveButton(R.string.dialog_button_OK, null).show();
								return;
    				}
    				ServerAddress serverAddress = (ServerAddress)msg.obj;
    				// The host goes into ipAddress and the port into startBand on the
    				// ConnectionManager singleton before the spectrum screen starts.
    				ConnectionManager.getInstance().ipAddress = serverAddress.host;
    				ConnectionManager.getInstance().startBand = serverAddress.port;
    				Intent spectrumIntent = new Intent(RealWORXLoginActivity.this, 
    						SpectrumShowActivity.class);
    				startActivity(spectrumIntent);
    				break;
	    		case DISCONNECTED:
	    			state = new DisconnectedState();    			
	    			break;
    			case KICKOUT:
    				// The sweep is stopped only while the device connection still reports
    				// connected.
    				if (DeviceConnection.getInstance().isConnected())
    					DeviceConnection.getInstance().stopSweep();
    				// The flag is set before the dialog. If the activity pauses before OK is
    				// pressed, onResume shows the notice again.
    				kickedOut = true;    				
					new AlertDialog.Builder(RealWORXLoginActivity.this)
						.setTitle(R.string.alert_dialog_title_info)
						.setMessage(R.string.login_kickout)
						.setPositiveButton(R.string.dialog_button_OK,
								new DialogInterface.OnClickListener() 
						{    								
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										kickedOut = false;
									}
			    		})
			    		.setCancelable(false)
			    		.show();     
    				state = new DisconnectedState();
        			break;
    			case UPDATE_REGIONS:
    				// This replaces the placeholder adapter from onCreate. The selection listener
    				// indexes this same field, so the adapter and the regions field must hold the
    				// same list.
    				regions = (ArrayList<Label>) msg.obj;
    				ArrayAdapter<Label> adapter = new ArrayAdapter<Label>(
    						RealWORXLoginActivity.this, android.R.layout.simple_spinner_item, regions);
    				Spinner spinner = (Spinner)findViewById(R.id.region_spinner);
    				spinner.setAdapter(adapter);
    				spinner.setPromptId(R.string.Region);
    				spinner.setOnItemSelectedListener(
							new AdapterView.OnItemSelectedListener()
							{
								@Override
								public void onItemSelected(AdapterView<?> parent,
										View view, int position, long id) 
								{
									Label region = regions.get(position);
									// An empty value gives regionId 0, which the connect runnable
									// treats as no region chosen. A value of "12" gives 12, and a
									// non-numeric value throws from Integer.valueOf.
									if (region.value.length() > 0)
										regionId  = Integer.valueOf(region.value);
									else
										regionId = 0;
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) 									
								{
									//Nothing to do here
								}
							});
    				break;
    			case NO_REGION_INDEX:
    				t = Toast.makeText(RealWORXLoginActivity.this, R.string.region_index, Toast.LENGTH_SHORT);
    				t.show();   	    				
    				break;
    			case NO_WS_CONNECT:
    				// The minimum server version literal is appended to the localized upgrade
    				// text.
    				String text = getText(R.string.need_upgrade) + " 5.2.16-0 or above.";
    				t = Toast.makeText(RealWORXLoginActivity.this, text, Toast.LENGTH_LONG);
    				t.show();
    				break;
	    	}
	    }
	};
	
	private class KickoutListener implements DisconnectListener
	{
		@Override
		public void onDisconnect() 
		{
			// Posting through the handler means the kick-out dialog and the state change run on
			// the handler's thread, whatever thread calls onDisconnect.
			handler.sendMessage(Message.obtain(handler, KICKOUT, null));
		}		
	}
	
	private String serverName, serverIp;
	private TextView loggedUserView, serverView;
	private EditText userIdInput;
	private EditText passwordInput;
	private CheckBox saveUserCheck;
	
	//Widgets for resetting status
	private Button connectButton;
	private Button port1Button, port2Button, port3Button;
	private int regionId;
	/**
	 * The Connect button calls toggleConnection on this object. The handler cases,
	 * toggleConnection itself and onRestoreInstanceState all replace it.
	 */
	private ConnectionState state;
	/**
	 * Port passed to setEndpoint and parsed with Integer.valueOf, so it must be numeric text.
	 * loadRegions overwrites it from the server reply and falls back to "3015" when the reply
	 * lacks the field.
	 */
	private String realviewPort = "3015";
	
	/**
	 * Labels backing the region spinner, filled by UPDATE_REGIONS.
	 */
	private ArrayList<Label> regions = new ArrayList<Label>();
	
	private KickoutListener connectionListener = new KickoutListener();
	
	/**
	 * Each implementation decides what the single Connect button does in its connection state.
	 */
	private interface ConnectionState
	{
		void toggleConnection();
	}
	
	private class ConnectedState implements ConnectionState
	{		
		/**
		 * Shows the user name and host from DeviceConnection, then locks the server, user and
		 * password inputs.
		 */
		public ConnectedState()
		{
			loggedUserView.setText(DeviceConnection.getInstance().getUserName() + "@" 
					+ DeviceConnection.getInstance().host);
			connectButton.setText(R.string.login_Disconnect);
			serverView.setEnabled(false);
			userIdInput.setEnabled(false);
			passwordInput.setEnabled(false);			
		}

		@Override
		public void toggleConnection() 
		{			
			// The disconnect runs inside the progress dialog. DISCONNECTED is posted only when the
			// dialog is dismissed.
			Dialogs.showProgressWithDismiss(RealWORXLoginActivity.this, getText(R.string.login_disconnecting), 
					getText(R.string.alert_dialog_wait),
				 new Runnable() 
			    {
			        @Override
					public void run() 
			        {  
			        	connection.disconnect();
			        }
			    },
			    new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog) 
					{
						handler.sendMessage(Message.obtain(handler, DISCONNECTED, null));						
					}  
			    });		
			// The state is replaced at once, before the dismiss message arrives. The DISCONNECTED
			// case then builds a second DisconnectedState.
			state = new DisconnectedState();
		}		
	}
	
	private class DisconnectedState implements ConnectionState
	{
		public DisconnectedState()
		{
			connectButton.setText(R.string.login_Connect);
			serverView.setEnabled(true);
			userIdInput.setEnabled(true);
			passwordInput.setEnabled(true);
		}
		
		@Override
		public void toggleConnection() 
		{		
			 // All three fields must be non-blank after trimming, so a user id of "  " counts as
			 // empty and no connection is attempted.
			 if (TextUtils.isEmpty(userIdInput.getText().toString().trim()) ||
					 TextUtils.isEmpty(passwordInput.getText().toString().trim()) ||
					 TextUtils.isEmpty(serverView.getText().toString().trim()) ) 
			 {
				new AlertDialog.Builder(RealWORXLoginActivity.this)
					.setTitle(R.string.alert_dialog_title_error)
					.setMessage(R.string.login_need_server_user_psw)
					.setPositiveButton(R.string.dialog_button_OK, null).show();
				return;
			 }
			 
			 Dialogs.showCancelableProgress(RealWORXLoginActivity.this, getText(R.string.login_connecting), 
					getText(R.string.alert_dialog_wait),
				 new Runnable() 
			    {
			        @Override
					public void run() 
			        {    
			        	try
			        	{
			        		if (connection == null)
			        			connection = RealWorxClient.getInstance();
			        		// Any existing session is dropped before a new login.
			        		if (connection.isConnected())
			        			connection.disconnect();
			        		
			        		// When regionId is 0 or below (its initial value, or a region with an
			        		// empty value), NO_REGION_INDEX is posted and no request is made.
			        		if (regionId > 0)
			        		{
			        			connection.setEndpoint(serverIp, 
			        					Integer.valueOf(realviewPort));
			        			// The boolean from login maps straight to CONNECTED or
			        			// CONNECT_FAILED.
			        			if (login())
			        				handler.sendMessage(Message.obtain(handler, CONNECTED, null));        			
			        			else 
			        				handler.sendMessage(Message.obtain(handler, CONNECT_FAILED, null));
			        		} 
			        		else
			        			handler.sendEmptyMessage(NO_REGION_INDEX);
			        	}
			        	catch (Exception e)
			        	{
			        		// Any exception becomes CONNECT_FAILED, including one from parsing
			        		// realviewPort or from a malformed serverIp.
			        		handler.sendMessage(Message.obtain(handler, 
	    				              CONNECT_FAILED, null));
	    				    e.printStackTrace();
			        	}
			        }
			    },
			    new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) 
					{
						Dialogs.runWithProgress(RealWORXLoginActivity.this, getText(R.string.login_canceling),
				    			getText(R.string.alert_dialog_wait),			    		  
						    	new Runnable() 
							    {
							        @Override
									public void run()
							        {
							        	// Cancelling disconnects the DeviceConnection singleton,
							        	// not the RealWorxClient field.
							        	DeviceConnection.getInstance().disconnect();
							        }
							    });
					}
			    });
			}		
	}
	
	private void setupListeners()
	{
		DeviceConnection.getInstance().addListener(connectionListener);
		
		serverView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Request code 1 matches the check in onActivityResult.
				startActivityForResult(new Intent(RealWORXLoginActivity.this, 
						ServerSelectActivity.class), 1);
			}
		});
		
		connectButton.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				state.toggleConnection();	
			}
		});
	}
	
	/**
	 * Makes up to three GET requests, each built by prefixing the path with serverIp, so serverIp
	 * must hold a full URL base including the scheme. Regions are read first and the version
	 * second. The port is requested only when the version is not older than 5.2.16-0.
	 * UPDATE_REGIONS is posted only after the port request returns HTTP_OK, so an old server or a
	 * failed port request leaves the spinner unchanged.
	 */
	public void loadRegions()
	{
		Dialogs.showCancelableProgress(RealWORXLoginActivity.this, getText(R.string.login_connecting), 
				getText(R.string.alert_dialog_wait),
			 new Runnable() 
		    {
		        @Override
				public void run() 
		        {
		        	try
		        	{
		        		StringBuilder stringBuilder  = null;
		        		ArrayList<Label> loaded = new ArrayList<Label>();
		        		
		        		HttpURLConnection conn = (HttpURLConnection) 
		        				new URL(serverIp + "/amf_services/json_regions").openConnection();
		        		// A non-OK reply leaves loaded empty, and the method still goes on to the
		        		// version check.
		        		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
		        		{
						    InputStream is = conn.getInputStream();
						    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
						    stringBuilder = new StringBuilder();
						    String line = null;
						    try {
						        while ((line = bufferedReader.readLine()) != null) {
						            stringBuilder.append(line);
						        }
						    } catch (IOException e) {

						        e.printStackTrace();
						    } finally {
						        is.close();
						    }
		        		
			        		String response = stringBuilder.toString();
			        		JSONArray regionsArray = new JSONArray(response);
			        		
			        		for (int i = 0; i < regionsArray.length(); i++)
			        		{
			        			JSONObject obj;
			        			// Each element is parsed in its own try, so one entry missing
			        			// "name" or "id" is skipped and the rest are kept.
			        			try 
			        			{
			        				obj = regionsArray.getJSONObject(i);
			        				Label lab = new Label();
				        			lab.text = obj.getString("name");
				        			lab.value = obj.getString("id");
			        				loaded.add(lab);
			        			} 
			        			catch (JSONException e) 
			        			{
			        				e.printStackTrace();
			        			}		        			
			        		}
		        		}
		        		
		        		conn = (HttpURLConnection) 
		        				new URL(serverIp + "/amf_services/json_version").openConnection();
		        		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
		        		{
						    InputStream is = conn.getInputStream();
						    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
						    stringBuilder = new StringBuilder();
						    String line = null;
						    try {
						        while ((line = bufferedReader.readLine()) != null) {
						            stringBuilder.append(line);
						        }
						    } catch (IOException e) {

						        e.printStackTrace();
						    } finally {
						        is.close();
						    }
			        		String versionReply = stringBuilder.toString();
			        		// A JSONException from parsing this reply falls outside the inner try.
			        		// It reaches the outer catch and posts CONNECT_FAILED.
			        		JSONObject ver = new JSONObject(versionReply);
			        		try 
			        			{
			        				String version = ver.getString("version");
			        				// A negative result means the server version orders before the
			        				// minimum. For those servers only the upgrade toast is shown.
			        				if(VersionOrder.compare(version, "5.2.16-0") < 0)
			        					handler.sendEmptyMessage(NO_WS_CONNECT);
			        				else
			        				{
			        					conn = (HttpURLConnection) 
				        						new URL(serverIp + "/amf_services/json_realview_port").openConnection();
				        				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) 
				        				{
				        					InputStream portStream = conn.getInputStream();
										    BufferedReader portReader = new BufferedReader(new InputStreamReader(portStream));
										    stringBuilder = new StringBuilder();
										    String portLine = null;
										    try {
										        while ((portLine = portReader.readLine()) != null) {
										            stringBuilder.append(portLine);
										        }
										    } catch (IOException e) {

										        e.printStackTrace();
										    } finally {
										        portStream.close();
										    }
				        				
					        				String sport = stringBuilder.toString();
					        				JSONObject obj = new JSONObject(sport);
					        				
					        				try 
					        				{
					        					// The regions are published in both branches. A
					        					// reply without realview_port just restores the
					        					// default port.
					        					realviewPort = obj.getString("realview_port");
					        					handler.sendMessage(Message.obtain(handler, UPDATE_REGIONS, loaded));
					        				}
					        				catch (JSONException e)
					        				{
					        					realviewPort = "3015";
					        					handler.sendMessage(Message.obtain(handler, UPDATE_REGIONS, loaded));
					        					e.printStackTrace();			        					
					        				}
				        				}
				        			}
			        			} 
			        			catch (JSONException e) 
			        			{
			        				e.printStackTrace();
			        			}
		        		}
		        	}		
		        	catch (Exception e)
		        	{
		        		e.printStackTrace();
		        		handler.sendMessage(Message.obtain(handler, 
			              CONNECT_FAILED, null));
		        	}    		
		        }
		    },
		    new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					//Actually, can do nothing here, just wait.
				}
		    });
	}
	
	/**
	 * Posts a form with regionId as is and the user id and password URL-encoded in UTF-8, so "a&b"
	 * is sent as "a%26b". It returns true only for a 302 reply, and any IOException yields false.
	 */
	public boolean login()
	{
		try 
		{
			//1. login webapp
			HttpURLConnection conn = (HttpURLConnection) 
					new URL(serverIp + "/auth/login").openConnection();
			conn.setRequestMethod("POST");
			//2. do log in  
			String form = "region_id=" + regionId +
				"&user[login]=" + URLEncoder.encode(userIdInput.getText().toString(), "UTF-8") + 
				"&user[password]=" + URLEncoder.encode(passwordInput.getText().toString(), "UTF-8");
			
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			os.write(form.getBytes());
			conn.setInstanceFollowRedirects(false);
			// Only a redirect counts as a successful login; any other code, 200 included, is a
			// failure.
			return conn.getResponseCode() == 302;
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			return false;	
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			serverName = intent.getStringExtra("SERVER_NAME");
			// The server address is stored in lower case; onRestoreInstanceState applies the same
			// rule.
			serverIp = intent.getStringExtra("SERVER_IP").toLowerCase();				
			serverView.setText(serverName + "  " + serverIp);
			String userID = intent.getStringExtra("USER_ID");
			userIdInput.setText(userID);
			String pwd = intent.getStringExtra("PASSWORD");
			passwordInput.setText(pwd);
			// Regions are loaded as soon as a server is chosen, so the spinner is filled before
			// Connect can pass the regionId check.
			loadRegions();
		}		
	}
	
	@Override
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);		
		setContentView(R.layout.realworx_login); 
		
		LinearLayout rw_login = (LinearLayout)findViewById(R.id.login_input);
		LinearLayout startbuttons = (LinearLayout)findViewById(R.id.login_action);

		loggedUserView = (TextView) findViewById(R.id.login_logged_user);
		serverView = (TextView) findViewById(R.id.login_server);
		userIdInput = (EditText) findViewById(R.id.login_user_id);	
		passwordInput = (EditText) findViewById(R.id.login_password);	
		saveUserCheck = (CheckBox) findViewById(R.id.login_save_user_info_chk);
		
		connectButton = (Button) findViewById(R.id.login_btConnect);
		Button port_select = (Button) findViewById(R.id.login_btPortSearch);
		port1Button = (Button) findViewById(R.id.login_btPort1);
		port2Button = (Button) findViewById(R.id.login_btPort2);
		port3Button = (Button) findViewById(R.id.login_btPort3);
		
		// The state is created only after every widget it touches has been looked up, because its
		// constructor uses connectButton and the inputs.
		state = new DisconnectedState();
			
		Spinner spinner = (Spinner) findViewById(R.id.region_spinner);
		ArrayList<String> items = new ArrayList<String>();
		// Placeholder entry shown until UPDATE_REGIONS installs the real adapter.
		items.add("Select a server to load");
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items));
		
		// Must run after state is assigned, since the Connect listener calls state directly.
		setupListeners();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Removing the listener stops the DeviceConnection singleton from reaching this destroyed
		// activity's handler.
		DeviceConnection.getInstance().removeListener(connectionListener);
	}
	
	@Override
	protected void onRestoreInstanceState   (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		serverName = savedInstanceState.getString("STATE_SERVER_NAME");
		String savedIp = savedInstanceState.getString("STATE_SERVER_IP");
		// The null check keeps lowercasing from failing when no server was saved.
		serverIp = savedIp != null ? savedIp.toLowerCase() : null;
		loggedUserView.setText(DeviceConnection.getInstance().getUserName() + "@" 
				+ DeviceConnection.getInstance().host);
		serverView.setText(savedInstanceState.getString("STATE_SERVER_TEXT"));
		userIdInput.setText(savedInstanceState.getString("STATE_USER_NAME_TXT"));	
		passwordInput.setText(savedInstanceState.getString("STATE_PASSWORD_TXT"));
		saveUserCheck.setChecked(savedInstanceState.getBoolean("STATE_SAVE_USER"));
		
		// The state comes from the live DeviceConnection status, not from anything in the bundle.
		state = DeviceConnection.getInstance().isConnected() ? new ConnectedState():
			new DisconnectedState();	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The recent ports are reloaded on each resume. Up to three buttons get a port as text and
		// tag, and the rest are blanked with a null tag.
		RecentPortStore.getInstance().load(getFilesDir().getAbsolutePath());				
		RecentPort[] recentPorts = RecentPortStore.getInstance().getPorts();
		if (recentPorts.length > 0)
		{
			port1Button.setText(recentPorts[0].toString());
			port1Button.setTag(recentPorts[0]);
		}
		else
		{
			port1Button.setText("");
			port1Button.setTag(null);			
		}
		if (recentPorts.length > 1)
		{
			port2Button.setText(recentPorts[1].toString());
			port2Button.setTag(recentPorts[1]);
		}
		else
		{
			port2Button.setText("");
			port2Button.setTag(null);
		}
		if (recentPorts.length > 2)
		{
			port3Button.setText(recentPorts[2].toString());
			port3Button.setTag(recentPorts[2]);
		}
		else
		{
			port3Button.setText("");
			port3Button.setTag(null);
		}
		
		// This shows the kick-out notice when the flag survived, for example when the dialog was
		// never acknowledged before the activity paused.
		if (kickedOut)
		{
			kickedOut = false;
			new AlertDialog.Builder(this)
				.setTitle(R.string.alert_dialog_title_info)
				.setMessage(R.string.login_kickout)
				.setPositiveButton(R.string.dialog_button_OK, null)
	    		.setCancelable(false)
	    		.show();
		}
	}
		
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{	
		// The keys must match those read in onRestoreInstanceState. The password text is included
		// in the bundle.
		savedInstanceState.putString("STATE_SERVER_NAME", serverName);
		savedInstanceState.putString("STATE_SERVER_IP", serverIp);
		savedInstanceState.putString("STATE_SERVER_TEXT", serverView.getText().toString());
		savedInstanceState.putString("STATE_USER_NAME_TXT", userIdInput.getText().toString());
		savedInstanceState.putString("STATE_PASSWORD_TXT", passwordInput.getText().toString());
		savedInstanceState.putBoolean("STATE_SAVE_USER", saveUserCheck.isChecked());
		super.onSaveInstanceState(savedInstanceState);
	}
}
