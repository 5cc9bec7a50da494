/*
 * Shows the ports of one switch passed in through the "switchDic" extra, and on a tap connects to
 * that port through the shared RealWorxClient. The connect work runs as a Runnable handed to
 * Dialogs.runWithProgress while a progress dialog is shown. It connects, may set the client's
 * device id by matching the port's analyzer name against entries parsed from a status reply,
 * checks availability and sends the port id. Each outcome is posted as a message code to
 * messageHandler, which shows a toast or opens SpectrumShowActivity with the chosen port.
 * selectedPort is the state shared between the tap, the Runnable and the handler.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import app.network.client.ProtocolMessage;
import app.network.client.RealWorxClient;
import com.RenneBex.vespec.RealWORX.storage.DeviceEntry;
import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwitchPortSelectActivity  extends Activity {
	private TextView portIdLabel;
	private TextView portNameLabel;
	private ListView portListView;
	private SimpleAdapter portAdapter;

	private List<java.util.Map<String, String>> ports = new ArrayList<java.util.Map<String, String>>();
	/**
	 * Set on each tap and read later by both the Runnable and the handler when the connection
	 * succeeds.
	 */
	private Map<String, String> selectedPort;
	
	
	/**
	 * The Runnable and this switch must use the same what codes, and a code not listed here is
	 * ignored.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Toast response;
			switch(msg.what) {
			case 12345: // connect failed
				response = Toast.makeText(SwitchPortSelectActivity.this, 
						"Connect " + msg.obj + " failed", Toast.LENGTH_LONG);
				response.show();
				break;
			case 12342: // logon failed
				response = Toast.makeText(SwitchPortSelectActivity.this,
						R.string.logon_failed, Toast.LENGTH_SHORT);
				response.show();
				break;
			case 12339: // logon succeeded
				// The chosen port is wrapped in a one-element list under the "portDic" extra.
				ArrayList ports = new ArrayList();
				ports.add(selectedPort);
				Intent startIntent = new Intent(SwitchPortSelectActivity.this, SpectrumShowActivity.class);
				startIntent.putParcelableArrayListExtra("portDic", ports);
				startActivity(startIntent);
				break;
			case 12344: // analyzer list request failed
				response = Toast.makeText(SwitchPortSelectActivity.this, "Get HMList Failed", Toast.LENGTH_SHORT);
				response.show();
				break;
			}
		}
	};
	
	/**
	 * The client is fetched through getInstance, so every tap reuses the same connection object.
	 */
	private RealWorxClient connection = RealWorxClient.getInstance();
	
	
	/**
	 * Linear search that returns the ID of the first entry whose name equals analyzerName exactly.
	 * For example, with entries {ID "3", Analyzer "A"}, the name "A" gives "3" and the name "B"
	 * falls through to "0".
	 */
	protected String findAnalyzerId(String analyzerName, ArrayList<Map<String, String>> analyzers) {
		for (Map<String, String> analyzer : analyzers) {
			String name = analyzer.get("Analyzer");
			if (name.equals(analyzerName)) {
				return analyzer.get("ID");
			}
		}
		return "0"; // cannot find same analyzer: return default
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.analyzer_select);
		// The shared layout contains a search bar that this screen removes from its parent.
		View layout = findViewById(R.id.port_name_searchBar);
        ((LinearLayout)layout.getParent()).removeView(layout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		Intent intent = getIntent();
		
		// Only the first element of the extra is used. Its "ports" list becomes the adapter's
		// data, so positions in the list view index it directly.
		ArrayList<?> switchDic = intent.getParcelableArrayListExtra("switchDic");
		Map<String, ?> switchInfo = (Map<String, ?>) switchDic.get(0);
		ports = (List<Map<String, String>>) switchInfo.get("ports");
		
		
		((TextView)findViewById(R.id.textTile)).setText(switchInfo.get("switch_name").toString());
		
		portIdLabel = (TextView) findViewById(R.id.analyzer_id);
		portNameLabel = (TextView) findViewById(R.id.analyzer_name);
		// The header labels of the reused analyzer layout are retitled for ports.
		portIdLabel.setText("Port ID");
		portNameLabel.setText("Port Name");
		
		portListView = (ListView)findViewById(R.id.analyzer_select_lvAnalyzer);
		portAdapter = new SimpleAdapter(SwitchPortSelectActivity.this, this.ports,
				R.layout.analyzer_list, new String[]{"port_id", "port_name"}, 
				new int[]{R.id.analyzer_list_item_index, R.id.analyzer_list_item_name});
		portListView.setAdapter(portAdapter);
		portListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(ports == null) return;
				// Positions outside the current port list are ignored.
				if(position < 0 || position > ports.size() - 1) return;
				
				selectedPort = ports.get(position);
				if(selectedPort == null) return;
				
				Dialogs.runWithProgress(SwitchPortSelectActivity.this,
						getText(R.string.port_select_connecting), getText(R.string.alert_dialog_wait),
						new Runnable() {
							public void run() {
								if (!connection.connect()) {
									Message failure = new Message();
									// The address:port text becomes the toast message for a failed
									// connect.
									failure.obj = connection.getAddress() + ":" + connection.port;
									failure.what = 12345;
									messageHandler.sendMessage(failure);
									return;
								}
								ProtocolMessage status = connection.requestStatus(null);
								if (status == null) {
									messageHandler.sendMessage(Message.obtain(messageHandler, 12344));
									return;
								}
								byte[] buffer = status.getPayload();
								// The reply is parsed into device entries only when it has at
								// least 28 bytes and this byte matches; otherwise the client's
								// device id is left unchanged.
								if (buffer.length >= 28 && buffer[2] == 0x14) {
									ArrayList<Map<String, String>> analyzers = new ArrayList<Map<String, String>>();
									ArrayList<DeviceEntry> entries = DeviceEntry.parseEntries(buffer);
									for (DeviceEntry deviceEntry : entries) {
										Map<String, String> analyzer = new HashMap<String, String>();
										analyzer.put("ID", deviceEntry.channel);
										analyzer.put("Analyzer", deviceEntry.name);
										analyzers.add(analyzer);
									}
									String analyzerName = selectedPort.get("analyzer_name");
									String channelId = findAnalyzerId(analyzerName, analyzers);
									// When no analyzer name matches, the fallback "0" makes the
									// device id 0.
									connection.setDeviceId(Integer.parseInt(channelId));
								}
								// The port's "port_id" string is parsed to an int before it is
								// sent, and success is reported only after sendParameter returns.
								if(connection.checkAvailable(null)) {
									connection.sendParameter(Integer.valueOf(selectedPort.get("port_id")).intValue(), null);
									messageHandler.sendMessage(Message.obtain(
											messageHandler, 12339));
								} else
									messageHandler.sendMessage(Message.obtain(
											messageHandler, 12342));
							}
						});
			}
		
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the port list under STATE_SITE_LIST_DATA; the cast requires that the list object
		// be Serializable.
		outState.putSerializable("STATE_SITE_LIST_DATA",
				(Serializable) ports);
		super.onSaveInstanceState(outState);
	}
}
