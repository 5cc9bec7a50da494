/*
 * Lets the user pick an analyzer or a monitored port on a server, then opens the next screen for
 * that choice. loadAnalyzers, loadSites and searchPorts fetch JSON over HTTPS, and their callbacks
 * post messages to the shared handler, which fills analyzerList or filteredPorts and swaps the
 * list view's adapter. searchMode is set by the two tab buttons and decides which JSON fields are
 * kept, which columns are shown and what a tap does. Tapping a port runs connectPort, which talks
 * to the RealWorxClient singleton and, on success, posts a message that starts the spectrum screen
 * with the chosen row.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.veex.vespec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.network.client.ProtocolMessage;
import app.network.client.RealWorxClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.RenneBex.vespec.RealWORX.connection.TlsSocketFactory;
import com.RenneBex.vespec.RealWORX.storage.DeviceEntry;
import com.selnovio.lib.ui.Dialogs;
import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzerSelectActivity
  extends Activity
{
  /**
   * Adapter over analyzerList. refreshAdapter builds a new one each time that list is reloaded,
   * and the click listener compares currentAdapter against this reference.
   */
  private SimpleAdapter analyzerAdapter;
  /**
   * Rows from the last loadAnalyzers or loadSites response. In mode 0 these are analyzer rows; in
   * mode 1 they are port rows with site fields. populateList clears and refills it.
   */
  private ArrayList<Map<String, String>> analyzerList = new ArrayList();
  /**
   * The adapter the list view shows now. The click listener compares it by reference with
   * analyzerAdapter and portAdapter to decide which list a tapped position indexes.
   */
  private SimpleAdapter currentAdapter;
  private TextView idLabel;
  private ListView listView;
  private TextView nameLabel;
  private EditText nodeNameInput;
  // 0 = analyzer tree, 1 = site list
  private int searchMode = 0;
  private Button searchButton;
  private TextView searchTitle;
  /**
   * Row picked by the last tap that leads to connectPort, which reads its "analyzer_name" and
   * "port_id". Rows built by populateList in mode 1 and by parsePorts carry both keys.
   */
  private Map<String, String> selectedItem;
  private Button siteListButton;
  private Button siteTreeButton;
  /**
   * Created on the thread that constructs the activity, so messages posted from HTTP callbacks or
   * progress runnables are handled there, where views may be changed. It dispatches on
   * message.what.
   */
  private Handler handler = new Handler()
  {
    @Override
    public void handleMessage(Message message)
    {
      switch (message.what)
      {
      default: 
        return;
      // Sent by connectPort when the client reports the device unavailable.
      case 12342: 
        Toast.makeText(AnalyzerSelectActivity.this, R.string.logon_failed, Toast.LENGTH_SHORT).show();
        return;
      // Opens the switch-port screen without passing any extras.
      case 12339: 
        AnalyzerSelectActivity.this.startActivity(new Intent(AnalyzerSelectActivity.this, SwitchPortSelectActivity.class));
        return;
      // Sent by connectPort when the status request returns null.
      case 12344: 
        Toast.makeText(AnalyzerSelectActivity.this, "Get HMList Failed", Toast.LENGTH_SHORT).show();
        return;
      // Result of loadAnalyzers (arg1 0) or loadSites (arg1 1). A response whose arg1 differs from
      // the current searchMode came from the other tab, so its data is dropped, but the adapter is
      // still rebuilt. An empty message, as sent by searchPorts with no filter, only rebuilds the
      // adapter over the list already held.
      case 12343: 
        if ((message.obj != null) && (message.arg1 == AnalyzerSelectActivity.this.searchMode)) {
          AnalyzerSelectActivity.this.populateList((JSONArray)message.obj);
        }
        AnalyzerSelectActivity.this.refreshAdapter();
        // refreshAdapter has just replaced analyzerAdapter, so this notifies the new instance.
        AnalyzerSelectActivity.this.analyzerAdapter.notifyDataSetChanged();
        return;
      // Sent by the search button. In mode 0 it asks the server for matching ports; in mode 1 it
      // filters the site rows already loaded.
      case 241: 
        if (AnalyzerSelectActivity.this.searchMode == 0)
        {
          AnalyzerSelectActivity.this.searchPorts((String)message.obj);
          return;
        }
        AnalyzerSelectActivity.this.filterPorts((String)message.obj);
        return;
      // Shows port results. From searchPorts the object is the JSON array, which is parsed into
      // filteredPorts. From filterPorts the object is null, because filteredPorts is already
      // filled. Either way a new portAdapter becomes current, so taps index filteredPorts.
      case 242: 
        if (message.obj != null) {
          AnalyzerSelectActivity.this.parsePorts((JSONArray)message.obj);
        }
        if (AnalyzerSelectActivity.this.searchMode == 0)
        {
          // Only the ID header changes here; the name header keeps the text refreshAdapter last
          // set.
          AnalyzerSelectActivity.this.idLabel.setText("NODE NAME");
          // Port rows show the port name on the first line and the "Analyzer:… Switch:…" text
          // built during parsing on the second.
          AnalyzerSelectActivity.this.portAdapter = new SimpleAdapter(AnalyzerSelectActivity.this, AnalyzerSelectActivity.this.filteredPorts, R.layout.analyzer_list, new String[] { "port_name", "parrent_infos" }, new int[] { R.id.analyzer_list_item_index, R.id.analyzer_list_item_name });
        }
        else
        {
          AnalyzerSelectActivity.this.idLabel.setText("Site ID");
          AnalyzerSelectActivity.this.nameLabel.setText("Site Name");
          AnalyzerSelectActivity.this.portAdapter = new SimpleAdapter(AnalyzerSelectActivity.this, AnalyzerSelectActivity.this.filteredPorts, R.layout.analyzer_list, new String[] { "site_id", "site_name" }, new int[] { R.id.analyzer_list_item_index, R.id.analyzer_list_item_name });
        }
        AnalyzerSelectActivity.this.currentAdapter = AnalyzerSelectActivity.this.portAdapter;
        AnalyzerSelectActivity.this.listView.setAdapter(AnalyzerSelectActivity.this.portAdapter);
        AnalyzerSelectActivity.this.portAdapter.notifyDataSetChanged();
        return;
      // Sent by connectPort after the port parameter has gone out. The one selected row is passed
      // to the spectrum screen as a one-element list.
      case 243: 
        ArrayList ports = new ArrayList();
        ports.add(AnalyzerSelectActivity.this.selectedItem);
        Intent intent = new Intent(AnalyzerSelectActivity.this, SpectrumShowActivity.class);
        intent.putParcelableArrayListExtra("portDic", ports);
        AnalyzerSelectActivity.this.startActivity(intent);
        return;
      case 12345: 
        // The object is the "address:port" string from connectPort; the text has no space before
        // "failed".
        Toast.makeText(AnalyzerSelectActivity.this, "Connect " + message.obj + "failed", Toast.LENGTH_SHORT).show();
        return;
      // Sent when setting up the HTTP client or request throws. It closes the loading dialog and
      // shows a timeout alert.
      case 65535: 
        AnalyzerSelectActivity.this.progressDialog.dismiss();
        new AlertDialog.Builder(AnalyzerSelectActivity.this).setTitle(R.string.alert_dialog_title_error).setMessage(R.string.analyzer_get_timeout).setPositiveButton(R.string.dialog_button_OK, null).show();
        return;
      }
    }
  };
  private ProgressDialog progressDialog;
  private ArrayList<Map<String, String>> savedData = new ArrayList();
  /**
   * Shared client used for the connect, status and parameter calls, and as the host for port
   * searches.
   */
  private RealWorxClient connection;
  /**
   * Rows shown by portAdapter: either parsed port search results or site rows that match the
   * filter.
   */
  private ArrayList<Map<String, String>> filteredPorts = new ArrayList();
  private SimpleAdapter portAdapter;
  
  /**
   * Taken from the singleton at construction, so each instance of this screen shares the same
   * client state.
   */
  public AnalyzerSelectActivity()
  {
    this.connection = RealWorxClient.getInstance();
  }
  
  /**
   * Keeps rows of analyzerList whose "site_name" contains the filter, ignoring case; rows without
   * a name are skipped. For example, "hub" keeps a site named "North HUB". An empty filter reloads
   * the full site list instead of filtering.
   */
  private void filterPorts(String filter)
  {
    this.filteredPorts.clear();
    if (filter.length() > 0)
    {
      int i = 0;
      while (i < this.analyzerList.size())
      {
        Map site = this.analyzerList.get(i);
        if ((site.get("site_name") != null) && ((String)site.get("site_name")).toLowerCase().contains(filter.toLowerCase())) {
          this.filteredPorts.add(site);
        }
        i += 1;
      }
      // The message is empty, so the 242 branch sees a null object and shows filteredPorts as
      // built here.
      this.handler.sendEmptyMessage(242);
      return;
    }
    loadSites();
  }
  
  /**
   * Fetches the full site list from the "server_ip" extra and posts it as a 12343 message with
   * arg1 1. The handler's searchMode check accepts it only while the site tab is active.
   */
  private void loadSites()
  {
    String url = getIntent().getStringExtra("server_ip") + "/amf_services/json_sites";
    try
    {
      // A new socket factory is built for each request and paired with Apache's browser-compatible
      // hostname verifier. Any exception during this setup lands in the catch below.
      SSLSocketFactory socketFactory = new TlsSocketFactory(null);
      socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      AsyncHttpClient client = new AsyncHttpClient();
      client.setSSLSocketFactory(socketFactory);
      client.get(url, new JsonHttpResponseHandler()
      {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
          super.onFailure(statusCode, headers, responseString, throwable);
          AnalyzerSelectActivity.this.progressDialog.dismiss();
        }
        
        @Override
        public void onFinish()
        {
          super.onFinish();
        }
        
        @Override
        public void onProgress(int progress, int total)
        {
          // Integer percentage: 512 of 2048 bytes gives 512*100/2048 = 25, shown as
          // "Loading...25%".
          progress = progress * 100 / total;
          AnalyzerSelectActivity.this.progressDialog.setMessage("Loading..." + String.valueOf(progress) + "%");
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, final JSONArray response)
        {
          super.onSuccess(statusCode, headers, response);
          AnalyzerSelectActivity.this.progressDialog.dismiss();
          // The data is handed over by posting a handler message from a progress runnable; parsing
          // and adapter work happen when the handler processes it.
          Dialogs.runWithProgress(AnalyzerSelectActivity.this, AnalyzerSelectActivity.this.getText(R.string.port_sorting), AnalyzerSelectActivity.this.getText(R.string.alert_dialog_wait), new Runnable()
          {
            @Override
            public void run()
            {
              AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 12343, 1, 0, response));
            }
          });
        }
      });
      return;
    }
    catch (Exception e)
    {
      // Reports the failure through the handler, which closes the dialog and shows the timeout
      // alert.
      this.handler.sendEmptyMessage(65535);
      e.printStackTrace();
    }
  }
  
  /**
   * Scans the maps in order, comparing each "Analyzer" value with the name. It returns the first
   * match's "ID", or "0" when none match. With rows {ID "3", Analyzer "A"} and {ID "5", Analyzer
   * "B"}, name "B" gives "5" and name "C" gives "0". connectPort passes the result to
   * Integer.parseInt.
   */
  protected String findAnalyzerId(String analyzerName, ArrayList<Map<String, String>> analyzers)
  {
    Iterator<Map<String, String>> iterator = analyzers.iterator();
    Map analyzer;
    do
    {
      if (!iterator.hasNext()) {
        return "0";
      }
      analyzer = iterator.next();
    } while (!((String)analyzer.get("Analyzer")).equals(analyzerName));
    return (String)analyzer.get("ID");
  }
  
  /**
   * Runs the connect sequence inside a progress runnable and reports each outcome by posting to
   * the handler. The steps are connect, status request, optional device-id selection, availability
   * check, then sending the selected port. A failed connect, a null status or an unavailable
   * device posts its message and ends the run.
   */
  public void connectPort()
  {
    Dialogs.runWithProgress(this, getText(R.string.port_select_connecting), getText(R.string.alert_dialog_wait), new Runnable()
    {
      @Override
      public void run()
      {
        if (!AnalyzerSelectActivity.this.connection.connect())
        {
          Message message = new Message();
          // Gives the failure toast the address and port that were tried.
          message.obj = AnalyzerSelectActivity.this.connection.getAddress() + ":" + AnalyzerSelectActivity.this.connection.port;
          message.what = 12345;
          AnalyzerSelectActivity.this.handler.sendMessage(message);
          return;
        }
        ProtocolMessage status = AnalyzerSelectActivity.this.connection.requestStatus(null);
        if (status == null)
        {
          AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 12344));
          return;
        }
        byte[] payload = status.getPayload();
        // Only a payload of at least 28 bytes whose third byte is 20 is parsed into device
        // entries; otherwise the device id is left unchanged.
        if ((payload.length >= 28) && (payload[2] == 20))
        {
          ArrayList analyzers = new ArrayList();
          for (DeviceEntry entry : DeviceEntry.parseEntries(payload))
          {
            Map analyzer = new HashMap();
            analyzer.put("ID", entry.channel);
            analyzer.put("Analyzer", entry.name);
            analyzers.add(analyzer);
          }
          // Matches the selected row's analyzer name against the parsed entries. With no match,
          // the device id becomes 0.
          String channelId = AnalyzerSelectActivity.this.findAnalyzerId((String)AnalyzerSelectActivity.this.selectedItem.get("analyzer_name"), analyzers);
          AnalyzerSelectActivity.this.connection.setDeviceId(Integer.parseInt(channelId));
        }
        if (AnalyzerSelectActivity.this.connection.checkAvailable(null))
        {
          // "port_id" is stored as a string in the row and parsed to int here; a non-numeric value
          // throws NumberFormatException inside the runnable.
          AnalyzerSelectActivity.this.connection.sendParameter(Integer.valueOf((String)AnalyzerSelectActivity.this.selectedItem.get("port_id")).intValue(), null);
          AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 243));
          return;
        }
        AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 12342));
      }
    });
  }
  
  /**
   * In mode 0 with a non-empty filter, asks the server for ports whose name matches and posts the
   * array as a 242 message. With an empty filter it switches back to the analyzer list and posts
   * an empty 12343 message, so the adapter is rebuilt over analyzerList.
   */
  protected void searchPorts(String filter)
  {
    if (filter.length() > 0)
    {
      // Shown before the request; the success and failure callbacks dismiss it.
      this.progressDialog.show();
      getIntent();
      String url = this.connection.getAddress();
      // The filter is percent-encoded, so "a b" is sent as "a%20b". The host comes from the
      // client, not from the intent extra.
      url = url + "/amf_services/json_sites?port_filter=" + Uri.encode(filter);
      try
      {
        SSLSocketFactory socketFactory = new TlsSocketFactory(null);
        socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setSSLSocketFactory(socketFactory);
        client.get(url, new JsonHttpResponseHandler()
        {
          @Override
          public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
          {
            super.onFailure(statusCode, headers, responseString, throwable);
            AnalyzerSelectActivity.this.progressDialog.dismiss();
          }
          
          @Override
          public void onFinish()
          {
            super.onFinish();
          }
          
          @Override
          public void onProgress(int progress, int total)
          {
            progress = progress * 100 / total;
            AnalyzerSelectActivity.this.progressDialog.setMessage("Searching..." + String.valueOf(progress) + "%");
          }
          
          @Override
          public void onSuccess(int statusCode, Header[] headers, final JSONArray response)
          {
            super.onSuccess(statusCode, headers, response);
            AnalyzerSelectActivity.this.progressDialog.dismiss();
            Dialogs.runWithProgress(AnalyzerSelectActivity.this, AnalyzerSelectActivity.this.getText(R.string.port_sorting), AnalyzerSelectActivity.this.getText(R.string.alert_dialog_wait), new Runnable()
            {
              @Override
              public void run()
              {
                AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 242, response));
              }
            });
          }
        });
        return;
      }
      catch (Exception e)
      {
        this.handler.sendEmptyMessage(65535);
        e.printStackTrace();
        return;
      }
    }
    this.idLabel.setText("ID");
    this.currentAdapter = this.analyzerAdapter;
    this.listView.setAdapter(this.analyzerAdapter);
    this.handler.sendEmptyMessage(12343);
  }
  
  /**
   * Replaces analyzerList with rows from the JSON array, using different keys per mode. In mode 0
   * each object with the needed fields becomes an analyzer row; in mode 1 only objects whose
   * "purpose" is 1 are kept. An item that is not an object or lacks a field is logged and skipped.
   * A row is added only after all its fields are read, so no partial row enters the list.
   */
  protected void populateList(JSONArray items)
  {
    this.analyzerList.clear();
    int i = 0;
    while (i < items.length()) {
      try
      {
        JSONObject item = items.getJSONObject(i);
        HashMap entry = new HashMap();
        if (this.searchMode == 0)
        {
          entry.put("analyzer_name", item.getString("name"));
          entry.put("analyzer_id", item.getString("id"));
          entry.put("server_ip", item.getString("ip"));
          entry.put("switches", new ArrayList());
          this.analyzerList.add(entry);
        }
        else if (item.getInt("purpose") == 1)
        {
          entry.put("analyzer_name", item.getString("analyzer_name"));
          entry.put("port_id", item.getString("port_id"));
          entry.put("analyzer_id", item.getString("analyzer_id"));
          entry.put("switch_name", item.getString("switch_name"));
          entry.put("site_id", item.getString("site_id"));
          entry.put("port_name", item.getString("port_name"));
          entry.put("site_name", item.getString("site_name"));
          entry.put("site_addr", item.getString("site_addr"));
          entry.put("port_nbr", item.getString("port_nbr"));
          // Second display line for port rows: analyzer "A1" and switch "S2" give "Analyzer:A1
          // Switch:S2".
          entry.put("parrent_infos", "Analyzer:" + item.getString("analyzer_name") + " Switch:" + item.getString("switch_name"));
          this.analyzerList.add(entry);
        }
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // Incrementing in finally advances the index even when an item throws, so one bad item
        // cannot stall the loop.
        i += 1;
      }
    }
  }
  
  /**
   * Requests analyzers for the intent's "server_ip" and "region" extras and posts them as a 12343
   * message with arg1 0, the analyzer-mode value. onCreate shows progressDialog before calling
   * this, and each callback dismisses it.
   */
  protected void loadAnalyzers()
  {
    Intent intent = getIntent();
    String url = intent.getStringExtra("server_ip") + "/amf_services/json_analyzers" + "?region=" + intent.getStringExtra("region");
    try
    {
      SSLSocketFactory socketFactory = new TlsSocketFactory(null);
      socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
      AsyncHttpClient client = new AsyncHttpClient();
      client.setSSLSocketFactory(socketFactory);
      client.get(url, new JsonHttpResponseHandler()
      {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
          super.onFailure(statusCode, headers, responseString, throwable);
          AnalyzerSelectActivity.this.progressDialog.dismiss();
        }
        
        @Override
        public void onFinish()
        {
          super.onFinish();
        }
        
        @Override
        public void onProgress(int progress, int total)
        {
          progress = progress * 100 / total;
          AnalyzerSelectActivity.this.progressDialog.setMessage("Loading..." + String.valueOf(progress) + "%");
        }
        
        @Override
        public void onSuccess(int statusCode, Header[] headers, final JSONArray response)
        {
          super.onSuccess(statusCode, headers, response);
          AnalyzerSelectActivity.this.progressDialog.dismiss();
          Dialogs.runWithProgress(AnalyzerSelectActivity.this, AnalyzerSelectActivity.this.getText(R.string.port_sorting), AnalyzerSelectActivity.this.getText(R.string.alert_dialog_wait), new Runnable()
          {
            @Override
            public void run()
            {
              AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 12343, 0, 0, response));
            }
          });
        }
      });
      return;
    }
    catch (Exception e)
    {
      this.handler.sendEmptyMessage(65535);
      e.printStackTrace();
    }
  }
  
  /**
   * Rebuilds filteredPorts from a port search response. It keeps only objects whose "purpose" is 1
   * and skips any that throw while being read. Rows use the same keys as mode-1 rows from
   * populateList, so connectPort works with either.
   */
  protected void parsePorts(JSONArray items)
  {
    this.filteredPorts.clear();
    for (int i = 0; i < items.length(); i++)
    {
      JSONObject item;
      HashMap entry;
      try
      {
        item = items.getJSONObject(i);
        if (item.getInt("purpose") != 1) {
          continue;
        }
        entry = new HashMap();
        entry.put("analyzer_name", item.getString("analyzer_name"));
        entry.put("port_id", item.getString("port_id"));
        entry.put("analyzer_id", item.getString("analyzer_id"));
        entry.put("switch_name", item.getString("switch_name"));
        entry.put("site_id", item.getString("site_id"));
        entry.put("port_name", item.getString("port_name"));
        entry.put("site_name", item.getString("site_name"));
        entry.put("site_addr", item.getString("site_addr"));
        entry.put("port_nbr", item.getString("port_nbr"));
        entry.put("parrent_infos", "Analyzer:" + item.getString("analyzer_name") + " Switch:" + item.getString("switch_name"));
        this.filteredPorts.add(entry);
      }
      catch (JSONException e)
      {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Builds a new analyzerAdapter over analyzerList, with headers and columns for the current mode,
   * and makes it current. The adapter wraps the list itself, so later refills of analyzerList
   * appear after notifyDataSetChanged.
   */
  protected void refreshAdapter()
  {
    if (this.searchMode == 0)
    {
      this.idLabel.setText("ID");
      this.nameLabel.setText("Analyzer");
      this.analyzerAdapter = new SimpleAdapter(this, this.analyzerList, R.layout.analyzer_list, new String[] { "analyzer_id", "analyzer_name" }, new int[] { R.id.analyzer_list_item_index, R.id.analyzer_list_item_name });
    }
    else
    {
      this.idLabel.setText("Site ID");
      this.nameLabel.setText("Site Name");
      this.analyzerAdapter = new SimpleAdapter(this, this.analyzerList, R.layout.analyzer_list, new String[] { "site_id", "site_name" }, new int[] { R.id.analyzer_list_item_index, R.id.analyzer_list_item_name });
    }
    this.currentAdapter = this.analyzerAdapter;
    this.listView.setAdapter(this.analyzerAdapter);
  }
  
  /**
   * Wires the list, the search button and both tab buttons. Every view field must already be set,
   * which is why onCreate calls this last.
   */
  protected void setupListeners()
  {
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        // Which list was tapped is decided by adapter identity, not by searchMode, so port search
        // results in mode 0 still lead to connectPort.
        if (AnalyzerSelectActivity.this.currentAdapter == AnalyzerSelectActivity.this.analyzerAdapter)
        {
          // Ignores positions outside the list, including any tap on an empty list.
          if ((AnalyzerSelectActivity.this.analyzerList.size() == 0) || (position < 0) || (position > AnalyzerSelectActivity.this.analyzerList.size() - 1)) {
            return;
          }
          // In analyzer mode a tap opens the switch screen for that analyzer instead of
          // connecting.
          if (AnalyzerSelectActivity.this.searchMode == 0)
          {
            Map analyzer = AnalyzerSelectActivity.this.analyzerList.get(position);
            if (analyzer != null)
            {
              Intent intent = new Intent(AnalyzerSelectActivity.this, SwitchSelectActivity.class);
              ArrayList analyzers = new ArrayList();
              analyzers.add(analyzer);
              intent.putParcelableArrayListExtra("analyzerDic", analyzers);
              AnalyzerSelectActivity.this.startActivity(intent);
            }
            return;
          }
          AnalyzerSelectActivity.this.selectedItem = AnalyzerSelectActivity.this.analyzerList.get(position);
          if (AnalyzerSelectActivity.this.selectedItem == null) {
            return;
          }
        }
        else
        {
          if (AnalyzerSelectActivity.this.currentAdapter != AnalyzerSelectActivity.this.portAdapter) {
            return;
          }
          if ((AnalyzerSelectActivity.this.filteredPorts == null) || (position < 0) || (position > AnalyzerSelectActivity.this.filteredPorts.size() - 1)) {
            return;
          }
          AnalyzerSelectActivity.this.selectedItem = AnalyzerSelectActivity.this.filteredPorts.get(position);
          if (AnalyzerSelectActivity.this.selectedItem == null) {
            return;
          }
        }
        AnalyzerSelectActivity.this.connectPort();
      }
    });
    this.searchButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Reads the input inside a progress runnable and passes the trimmed text to the handler as
        // a 241 message. The handler then chooses between a server search and local filtering.
        Dialogs.runWithProgress(AnalyzerSelectActivity.this, AnalyzerSelectActivity.this.getText(R.string.port_select_searching), AnalyzerSelectActivity.this.getText(R.string.alert_dialog_wait), new Runnable()
        {
          @Override
          public void run()
          {
            String text = AnalyzerSelectActivity.this.nodeNameInput.getText().toString().trim();
            String filter = text;
            if (text.length() == 0) {
              filter = "";
            }
            AnalyzerSelectActivity.this.handler.sendMessage(Message.obtain(AnalyzerSelectActivity.this.handler, 241, filter));
          }
        });
      }
    });
    this.siteTreeButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // The mode is set before loading so the response's arg1 of 0 passes the handler's check.
        AnalyzerSelectActivity.this.searchMode = 0;
        AnalyzerSelectActivity.this.searchTitle.setText(R.string.port_select_NodeName);
        // Swaps the two buttons' background colours so the active tab stands out.
        AnalyzerSelectActivity.this.siteTreeButton.setBackgroundColor(Color.argb(255, 81, 99, 128));
        AnalyzerSelectActivity.this.siteListButton.setBackgroundColor(Color.argb(255, 147, 147, 147));
        AnalyzerSelectActivity.this.loadAnalyzers();
      }
    });
    this.siteListButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Mode 1 must be set before loadSites so its response, tagged arg1 1, is accepted.
        AnalyzerSelectActivity.this.searchMode = 1;
        AnalyzerSelectActivity.this.searchTitle.setText(R.string.port_select_SiteName);
        AnalyzerSelectActivity.this.siteTreeButton.setBackgroundColor(Color.argb(255, 147, 147, 147));
        AnalyzerSelectActivity.this.siteListButton.setBackgroundColor(Color.argb(255, 81, 99, 128));
        AnalyzerSelectActivity.this.loadSites();
      }
    });
  }
  
  /**
   * Order matters here. The custom title feature must be requested before setContentView, and the
   * labels and list view must be found before refreshAdapter uses them. progressDialog must exist
   * before the callbacks of loadAnalyzers dismiss it, and the input and search button must be
   * found before setupListeners wires them.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.analyzer_select);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
    Intent intent = getIntent();
    ((TextView)findViewById(R.id.textTile)).setText(intent.getStringExtra("server_name") + "(" + intent.getStringExtra("server_ip") + ")");
    this.idLabel = ((TextView)findViewById(R.id.analyzer_id));
    this.nameLabel = ((TextView)findViewById(R.id.analyzer_name));
    this.listView = ((ListView)findViewById(R.id.analyzer_select_lvAnalyzer));
    this.siteTreeButton = ((Button)findViewById(R.id.siteTreeBtn));
    this.siteListButton = ((Button)findViewById(R.id.siteListBtn));
    this.searchTitle = ((TextView)findViewById(R.id.search_title));
    refreshAdapter();
    // Kept in a field so every HTTP callback can update or dismiss it.
    this.progressDialog = ProgressDialog.show(this, getText(R.string.loading_analyzers), getText(R.string.alert_dialog_wait));
    loadAnalyzers();
    this.nodeNameInput = ((EditText)findViewById(R.id.port_select_tbNodeName));
    this.searchButton = ((Button)findViewById(R.id.port_select_btSearchName));
    setupListeners();
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  /**
   * Stores savedData, a Serializable ArrayList, in the bundle before the superclass saves its own
   * state.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    outState.putSerializable("STATE_ANALYZER_LIST_DATA", this.savedData);
    super.onSaveInstanceState(outState);
  }
}
