/*
 * Screen where a logged-in user searches for ports by node id, picks one and opens the spectrum
 * view for it. The search and connect work run inside Dialogs.runWithProgress, and each posts its
 * result to the handler as a message: 257 carries the port list, 258 the fetched spectrum info,
 * and 256 is sent when the session resets. The handler rebuilds portItems, the rows the adapter
 * shows, from the RecentPort list ports, so one row position indexes both lists. Choosing a port
 * stores it in RecentPortStore, copies its fields into the SpectrumManager singleton and starts
 * SpectrumShowActivity when the info arrives. Both lists are saved to and restored from instance
 * state.
 */
package com.RenneBex.vespec.v_igm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.RenneBex.vespec.v_igm.model.NamePortInfo;
import com.RenneBex.vespec.v_igm.model.RecentPort;
import com.RenneBex.vespec.v_igm.model.RecentPortStore;
import com.RenneBex.vespec.v_igm.connection.ResetListener;
import com.RenneBex.vespec.v_igm.connection.SessionManager;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;
import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortSelectActivity extends Activity {
    private TextView serverNameLabel;
    private TextView serverIpLabel;
    private EditText nodeIdInput;
    private Button searchButton;
    private ListView portListView;
    private SimpleAdapter portAdapter;
    /**
     * The handler is created on the thread that builds the activity, so handleMessage runs there
     * and may update views; the Runnables below only post messages to it.
     */
    private Handler handler = new Handler(){
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 257:
                // search result
            {
                // Cleared first, so a null result leaves an empty list instead of stale rows.
                PortSelectActivity.this.portItems.clear();
                if (msg.obj != null) {
                    // ports is replaced only when a non-null result arrives.
                    PortSelectActivity.this.ports = (List<RecentPort>)msg.obj;
                    for (RecentPort port : PortSelectActivity.this.ports) {
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("SERVER", port.host);
                        item.put("IGM", port.deviceType);
                        // The channel is shown one-based: a port with label X and channel 0
                        // appears as "X(1)".
                        item.put("PORT", port.label + "(" + (port.channel + 1) + ")");
                        PortSelectActivity.this.portItems.add(item);
                    }
                }
                // portAdapter wraps this same portItems list, so changing it in place and then
                // notifying refreshes the rows.
                PortSelectActivity.this.portAdapter.notifyDataSetChanged();
            }
            break;
            
            case 258:
            {
                // spec fetched
                if (msg.obj == null) {
                    // failed
                    new AlertDialog.Builder(PortSelectActivity.this).setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.port_select_no_igm_info)
                            .setPositiveButton(R.string.dialog_button_OK, null)
                            .show();
                } else {
                    NamePortInfo info = (NamePortInfo)msg.obj;
                    // Address and mode go onto the shared SpectrumManager here; deviceName,
                    // serialNumber and channel were already set in the connect Runnable before the
                    // fetch.
                    SpectrumManager.getInstance().address = info.name;
                    SpectrumManager.getInstance().spectrumMode = info.port;
                    startActivity(new Intent(PortSelectActivity.this, SpectrumShowActivity.class));
                }
            }
            break;
            
            case 256:
                // session dropped
                finish();
                break;
            }
        }
    };
    /**
     * Row data for the adapter, one map per port with keys SERVER, IGM and PORT, matching the from
     * array in onCreate; row order follows ports.
     */
    private List<Map<String, String>> portItems = new ArrayList<Map<String, String>>();
    /**
     * Null until the first non-null search result or a restore; taps on the list are ignored while
     * it is null.
     */
    private List<RecentPort> ports = null;
    
    private class ConnectionListener implements ResetListener {
        @Override
        public void onReset() {
            // when connection gone, close this screen
            handler.sendMessage(Message.obtain(handler, 256, null));
        }
    };
    private ConnectionListener connectionListener = new ConnectionListener();
    
    private void setupListeners() { 
        // Paired with removeListener in onDestroy.
        SessionManager.getInstance().addListener(connectionListener);
        
        // port selected
        portListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                if (PortSelectActivity.this.ports == null) {
                    return;
                }
                
                // Only positions from 0 to size-1 pass, e.g. with 3 ports only 0, 1 and 2 are
                // accepted.
                if (position < 0 || position > PortSelectActivity.this.ports.size() - 1) {
                    return;
                }
                
                // Declared final so the Runnable below can capture it.
                final RecentPort recentPort = PortSelectActivity.this.ports.get(position);
                Dialogs.runWithProgress(PortSelectActivity.this, 
                        PortSelectActivity.this.getText(R.string.port_select_connecting),
                        PortSelectActivity.this.getText(R.string.alert_dialog_wait),
                        new Runnable() {
                            @Override
                            public void run() {
                                // remember the port and connect to it
                                RecentPortStore.getInstance().add(recentPort);
                                // The port is added and saved under the app files directory before
                                // the fetch, so it is stored even when fetchSpectrum returns null.
                                RecentPortStore.getInstance().save(getFilesDir().getAbsolutePath());
                                
                                SpectrumManager.getInstance().deviceName = recentPort.deviceType;
                                SpectrumManager.getInstance().serialNumber = recentPort.label;
                                SpectrumManager.getInstance().channel = recentPort.channel;
                                // The value from fetchSpectrum becomes the obj of message 258; a
                                // null value leads to the error alert in the handler.
                                PortSelectActivity.this.handler.sendMessage(
                                        Message.obtain(
                                                PortSelectActivity.this.handler,
                                                258,
                                                SessionManager.getInstance().fetchSpectrum(
                                                        recentPort.name, recentPort.port)));
                            }
                });
            }
        });
        
        // search
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A search is silently skipped when the session is not logged in.
                if (!SessionManager.getInstance().isLoggedIn()) {
                    return;
                }
                
                Dialogs.runWithProgress(PortSelectActivity.this, 
                    PortSelectActivity.this.getText(R.string.port_select_searching),
                    PortSelectActivity.this.getText(R.string.alert_dialog_wait),
                    new Runnable() {
                        @Override
                        public void run() {
                            // The text is trimmed. An empty id is still sent to fetchPorts.
                            String nodeId = PortSelectActivity.this.nodeIdInput.getText().toString().trim();
                            if (nodeId.length() == 0) {
                                nodeId = "";
                            }
                            // The value from fetchPorts becomes the obj of message 257; null
                            // leaves the list empty.
                            PortSelectActivity.this.handler.sendMessage(
                                    Message.obtain(
                                        PortSelectActivity.this.handler,
                                        257,
                                        SessionManager.getInstance().fetchPorts(nodeId)));
                        }
                });
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.port_select);
        
        // get controls
        serverNameLabel = (TextView) findViewById(R.id.port_select_lbServerName);
        serverIpLabel = (TextView) findViewById(R.id.port_select_btServerIP);
        nodeIdInput = (EditText) findViewById(R.id.port_select_tbNodeID);
        searchButton = (Button) findViewById(R.id.port_select_btSearch);
        portListView = (ListView) findViewById(R.id.port_select_lvPort);
        
        // initialize controls
        serverNameLabel.setText(SessionManager.getInstance().deviceId);
        serverIpLabel.setText(SessionManager.getInstance().address);
        // port list adapter
        portAdapter = new SimpleAdapter(
                this,
                portItems, 
                R.layout.port_list_item, 
                new String[]{"SERVER", "IGM", "PORT"}, 
                new int[]{R.id.port_list_item_lbServer, R.id.port_list_item_lbIgm, R.id.port_list_item_lbPort});
        portListView.setAdapter(portAdapter);
        
        // Called last, once the views and the adapter exist.
        setupListeners();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SessionManager.getInstance().removeListener(connectionListener);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rows are copied into the existing list instead of replacing it, because portAdapter
        // still refers to the portItems list set up in onCreate, which runs before this.
        this.portItems.clear();
        List<Map<String, String>> items = (List<Map<String, String>>) savedInstanceState.getSerializable("STATE_PORT_LIST_DATA");
        if (items != null) {
            for (Map<String, String> item : items) {
                this.portItems.add(item);
            }
        }
        // Restores null if no search result had been stored.
        this.ports = (List<RecentPort>)savedInstanceState.getSerializable("STATE_PORT_INFO");
        this.portAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // portItems is an ArrayList, so this cast holds; a null ports value is stored as null.
        outState.putSerializable("STATE_PORT_LIST_DATA", (Serializable)this.portItems);
        outState.putSerializable("STATE_PORT_INFO", (Serializable)this.ports);
        super.onSaveInstanceState(outState);
    }
}
