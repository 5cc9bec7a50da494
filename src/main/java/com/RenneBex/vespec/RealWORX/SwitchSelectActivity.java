/*
 * Shows the switches attached to an analyzer and opens the port list for the one tapped. onCreate
 * reads the analyzer map from the intent's "analyzerDic" extra and binds the list adapter to that
 * map's "switches" list. It then starts an asynchronous HTTPS request for the analyzer's sites. On
 * success, the JSON array goes through uiHandler to parseSwitches, which merges rows into the list
 * the adapter shows and then refreshes it. If the request cannot start, 0XFFFF is sent instead,
 * which closes the progress dialog and shows a timeout alert.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.RenneBex.vespec.RealWORX.connection.TlsSocketFactory;
import com.veex.vespec.R;
import com.selnovio.lib.ui.Dialogs;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import app.network.client.RealWorxClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwitchSelectActivity extends Activity {
    private ProgressDialog progressDialog;
    private ListView switchList;
    private SimpleAdapter switchAdapter;
    /**
     * Set by loadSwitches from the first entry of the "analyzerDic" extra; onCreate reads its name
     * and switch list afterwards.
     */
    Map analyzerInfo;
    /**
     * Replaced in onCreate by the analyzer's own switch list, which the adapter and parseSwitches
     * then share.
     */
    private List<Map<String, String>> switches = new ArrayList<Map<String, String>>();

    private TextView headerText;

    protected void loadSwitches(){
        ArrayList<Parcelable> analyzerDic = this.getIntent().getParcelableArrayListExtra("analyzerDic");
        this.analyzerInfo = (Map)analyzerDic.get(0);
        // Uses the RealWorxClient field for the base address. The local AsyncHttpClient declared
        // below has the same name but shadows the field only from its own declaration on.
        String analyListUrl = client.getAddress() + "/amf_services/json_sites?analyzer=" + analyzerInfo.get("analyzer_id").toString();
        try {
            SSLSocketFactory sf = new TlsSocketFactory(null);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            AsyncHttpClient client = new AsyncHttpClient();
            client.setSSLSocketFactory(sf);
            client.get(analyListUrl, new JsonHttpResponseHandler() {

                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    // Percent of the body received: 512 of 2048 bytes gives 25 and the message
                    // Loading...25%.
                    int count = (bytesWritten * 100) / totalSize;
                    progressDialog.setMessage("Loading..." + String.valueOf(count) + "%");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    // A failed request only closes the progress dialog; no alert is shown and the
                    // list keeps what it had.
                    progressDialog.dismiss();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray analyzers) {
                    super.onSuccess(statusCode, headers, analyzers);
                    progressDialog.dismiss();
                    // The first progress dialog is closed and a second one is shown while the
                    // Runnable posts the array. Parsing happens later, in uiHandler.
                    Dialogs.runWithProgress(SwitchSelectActivity.this, getText(R.string.port_sorting), getText(R.string.alert_dialog_wait), new Runnable() {
                        @Override
                        public void run() {
                            // the list is parsed and refreshed on the UI thread, which shows it
                            uiHandler.sendMessage(uiHandler.obtainMessage(12343, analyzers));
                        }
                    });
                }

                @Override
                public void onFinish() {
                    super.onFinish();

                }
            });

        } catch (Exception e) {
            // request could not be started
            uiHandler
                    .sendEmptyMessage(0XFFFF);
            e.printStackTrace();
        }
    }
    /**
     * Only rows with purpose 1 are kept, grouped by switch_name. Each switch holds a "ports" list
     * of maps with the row's analyzer, site and port fields, and a port whose name is already
     * under its switch is skipped. Example: rows A/p1, A/p2, A/p1 give switch A with ports p1 and
     * p2.
     */
    protected void parseSwitches(JSONArray portInfoArray) {

        for(int i = 0; i < portInfoArray.length(); i++){
            try {
                JSONObject portInfo = portInfoArray.getJSONObject(i);
                int purpose = portInfo.getInt("purpose");
                // Rows with any other purpose are skipped, and so are rows with no purpose key,
                // because getInt then throws JSONException.
                if(purpose != 1)
                    continue;

                String analyzer_name = portInfo.getString("analyzer_name");
                String switch_name = portInfo.getString("switch_name");
                boolean switchExists = false;
                // On the first entry with this switch name, the row's port is added unless it is
                // already there. The check below then marks the switch as found and the loop
                // stops.
                for(Map existing : this.switches){
                    if(existing.get("switch_name").equals(switch_name)){
                        String port_name = portInfo.getString("port_name");
                        boolean portExists = false;
                        for(Map portExisting: (ArrayList<Map>)(existing.get("ports"))){
                            if(portExisting.get("port_name").equals(port_name)){
                                portExists = true;
                                break;
                            }
                        }
                        if(portExists) {
                            switchExists = true;
                            break;
                        }

                        // All port fields are read before the add, so a missing key throws before
                        // anything is added and the whole row is skipped.
                        Map port = new HashMap();
                        port.put("analyzer_name", analyzer_name);
                        port.put("port_id", portInfo.getString("port_id"));
                        port.put("analyzer_id", portInfo.getString("analyzer_id"));
                        port.put("switch_name", switch_name);
                        port.put("site_id", portInfo.getString("site_id"));
                        port.put("port_name", port_name);
                        port.put("site_name", portInfo.getString("site_name"));
                        port.put("site_addr", portInfo.getString("site_addr"));
                        port.put("port_nbr", portInfo.getString("port_nbr"));
                        ((ArrayList<Map>)existing.get("ports")).add(port);
                    }
                    if (existing.get("switch_name").equals(switch_name)) {
                        switchExists = true;
                        break;
                    }
                }

                // Still false only when no entry has this switch name; a new switch is then
                // created with this row as its first port.
                if (switchExists)
                    continue;

                Map switchItem = new HashMap();
                switchItem.put("switch_name", switch_name);

                ArrayList<Map> portList = new ArrayList<Map>();
                switchItem.put("ports", portList);
                Map newPort = new HashMap();
                newPort.put("analyzer_name", analyzer_name);
                newPort.put("port_id", portInfo.getString("port_id"));
                newPort.put("analyzer_id", portInfo.getString("analyzer_id"));
                newPort.put("switch_name", switch_name);
                newPort.put("site_id", portInfo.getString("site_id"));
                newPort.put("port_name", portInfo.getString("port_name"));
                newPort.put("site_name", portInfo.getString("site_name"));
                newPort.put("site_addr", portInfo.getString("site_addr"));
                newPort.put("port_nbr", portInfo.getString("port_nbr"));
                portList.add(newPort);
                switches.add(switchItem);

            } catch (JSONException e) {
                // A JSONException drops only the current row; later rows are still processed.
                e.printStackTrace();
            }
        }
    }
    private RealWorxClient client = RealWorxClient.getInstance();

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there. Message 12343 carries the JSON array to parse, and 0XFFFF reports a request that
     * could not start.
     */
    private Handler uiHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 12343:
                    parseSwitches((JSONArray) msg.obj);
                    // The adapter was built over the same list that parseSwitches appends to, so
                    // this refresh shows the new switches.
                    switchAdapter.notifyDataSetChanged();


                    break;
                case 0XFFFF:
                    progressDialog.dismiss();
                    new AlertDialog.Builder(SwitchSelectActivity.this)
                            .setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.analyzer_get_timeout)
                            .setPositiveButton(R.string.dialog_button_OK, null)
                            .show();
                    break;


                default:
                    break;
            }
        }


    };


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The custom title feature must be requested before setContentView, and its layout is set
        // with setFeatureInt afterwards.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.analyzer_select);
        View searchLayout = findViewById(R.id.port_name_searchBar);
        // The shared layout includes a search bar that this screen does not use, so the bar is
        // removed from its parent.
        LinearLayout searchParent = (LinearLayout)searchLayout.getParent();
        searchParent.removeView(searchLayout);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);

        // Shown before loadSwitches so the request callbacks and the 0XFFFF message have a dialog
        // to dismiss.
        this.progressDialog = ProgressDialog.show(this, getText(R.string.load_switches), getText(R.string.alert_dialog_wait));
        // Must run before the title line below because it sets analyzerInfo; the request's
        // callbacks arrive later.
        loadSwitches();

        TextView titleText = (TextView) findViewById(R.id.textTile);
        titleText.setText(analyzerInfo.get("analyzer_name").toString());

        headerText = (TextView) findViewById(R.id.analyzer_id);
        headerText.setText("Switch Name");
        this.switches = (List<Map<String, String>>)this.analyzerInfo.get("switches");
        switchList = (ListView) findViewById(R.id.analyzer_select_lvAnalyzer);
        switchAdapter = new SimpleAdapter(this, switches, R.layout.analyzer_list,
                new String[] { "switch_name"}, new int[] {
                R.id.analyzer_list_item_index });

        switchList.setAdapter(switchAdapter);

        switchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (switches == null)
                    return;

                // Checks the index against the current list size, which parseSwitches can grow
                // after the adapter was set.
                if (position < 0 || position > switches.size() - 1)
                    return;

                Map item = switches.get(position);
                if (item == null)
                    return;

                Intent intent = new Intent(SwitchSelectActivity.this, SwitchPortSelectActivity.class);
                // The chosen switch map, with its "ports" list, is wrapped in a one-item list as
                // the "switchDic" extra for the port screen.
                ArrayList list = new ArrayList();
                list.add(item);
                intent.putParcelableArrayListExtra("switchDic", list);
                startActivity(intent);
            }
        });

    }

    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the current switch list, including any parsed entries.
        outState.putSerializable("STATE_SITE_LIST_DATA", (Serializable)switches);
        super.onSaveInstanceState(outState);
    }
}
