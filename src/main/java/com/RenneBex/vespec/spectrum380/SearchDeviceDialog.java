/*
 * Runs a device search and lets the user pick one result from a list. Each time the dialog is
 * shown it starts a search through the broadcaster, whose callbacks append notices to devices and
 * post messages to the handler. When the search finishes, the handler rebuilds the list rows from
 * devices and brings the buttons back. Tapping a row records that device's host and dismisses, so
 * callers read isDeviceSelected and getSelectedDevice after the dialog closes; any dismiss or
 * cancel stops the search.
 */
package com.RenneBex.vespec.spectrum380;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.update.discovery.SoftUpdateBroadcaster;
import app.update.discovery.SoftUpdateBroadcaster.UpdateListener;
import app.update.discovery.SoftUpdateBroadcaster.UpdateNotice;

import com.veex.vespec.R;
import com.selnovio.lib.ui.CancelOnClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressLint("HandlerLeak")
public class SearchDeviceDialog extends Dialog {
	
	/** Sent when new devices have been reported. */
	private static final int MSG_DEVICE_ARRIVAL = 256;
	/** Sent when the search has finished. */
	private static final int MSG_SEARCH_FINISH = 257;
	
	private Button refreshButton;
	private Button cancelButton;
	
	private ListView deviceList;
	private LinearLayout progressLayout;
	
	/**
	 * Created without a Looper, so it binds to the thread that constructs the dialog and runs
	 * these cases there, on the thread that owns the views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			// Arrivals only queue notices in devices; the rows are rebuilt once, at finish.
			case MSG_DEVICE_ARRIVAL:
				break;
				
			case MSG_SEARCH_FINISH:
				// Rows are rebuilt in the same order as devices, so a list position later indexes
				// the matching notice in onItemClick. For example, two notices with hosts h1 and
				// h2 and message ok give rows titled h1 and h2, each with text [ok].
				deviceItems.clear();
				for (UpdateNotice device : devices) {
					Map<String, String> deviceItem = new HashMap<String, String>();
					deviceItem.put("TITLE", device.host);
					deviceItem.put("TEXT", "[" + device.message + "]");
					deviceItems.add(deviceItem);
				}
				adapter.notifyDataSetChanged();
				
				progressLayout.setVisibility(View.GONE);
				refreshButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	
	private SimpleAdapter adapter;
	/**
	 * The adapter holds this same list, so it is changed in place and never replaced.
	 */
	private List<Map<String, String>> deviceItems = new ArrayList<Map<String, String>>();
	private List<UpdateNotice> devices = new LinkedList<UpdateNotice>();
	private SoftUpdateBroadcaster searcher;
	
	/**
	 * The flag and the host are set together, only by a row tap; they stay false and null if the
	 * dialog closes without a choice.
	 */
	private boolean deviceSelected = false;
	private String selectedDevice;

	public SearchDeviceDialog(Context context) {
		super(context);
		setContentView(R.layout.dlg_search_device);
		
		searcher = new SoftUpdateBroadcaster(new UpdateListener() {
			public void onUpdates(UpdateNotice... notices) {
				// A null notice array adds nothing, but the arrival message is still posted.
				if (notices != null)
					for (int i = 0; i < notices.length; i++)
						devices.add(notices[i]);
				handler.sendEmptyMessage(MSG_DEVICE_ARRIVAL);
			}
			
			public void onFinished() {
				handler.sendEmptyMessage(MSG_SEARCH_FINISH);
			}
		});
		
		refreshButton = (Button) findViewById(R.id.dialog_btOK);
		cancelButton = (Button) findViewById(R.id.dialog_btCancel);
		deviceList = (ListView) findViewById(R.id.search_device_list);
		progressLayout = (LinearLayout) findViewById(R.id.search_device_progress);
		
		refreshButton.setText(R.string.search_device_btRefresh);
		
		adapter = new SimpleAdapter(
				getContext(), 
				deviceItems, 
				R.layout.device_list_item, 
				new String[] {"TITLE", "TEXT"}, 
				new int[] {R.id.device_list_title, R.id.device_list_text});
		deviceList.setAdapter(adapter);
		
		cancelButton.setOnClickListener(new CancelOnClickListener(this));
		
		bindEvents();
	}
	
	private void startSearch() {
		// Clears the rows and notices before the new request so that results from an earlier run
		// are not shown, and hides refresh and cancel until the finish message restores them.
		deviceItems.clear();
		adapter.notifyDataSetChanged();
		devices.clear();
		progressLayout.setVisibility(View.VISIBLE);
		refreshButton.setVisibility(View.GONE);
		cancelButton.setVisibility(View.GONE);
		searcher.requestRefresh("cx380");
	}
	
	private void bindEvents() {
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startSearch();
			}
		});
		
		// The dismiss that follows a row tap also passes through here and stops the search.
		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				searcher.cancelSearch();
			}
		});
		
		setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				searcher.cancelSearch();
			}
		});
		
		// Every showing starts a fresh search, so reopening the dialog repeats it.
		setOnShowListener(new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				startSearch();
			}
		});
		
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				deviceList.clearFocus();
				deviceList.requestFocusFromTouch();
				
				if (devices == null)
					return;
				
				// Accepts only positions that have a matching notice; for example, with three
				// notices only positions 0 to 2 pass.
				if (position >= 0 && position <= devices.size() - 1) {
					UpdateNotice device = devices.get(position);
					// The host is stored before dismiss so that it is already set by the time the
					// dialog closes.
					selectedDevice = device.host;
					deviceSelected = true;
					SearchDeviceDialog.this.dismiss();
				}
			}
		});
	}
	
	public String getSelectedDevice() {
		return selectedDevice;
	}
	
	public boolean isDeviceSelected() {
		return deviceSelected;
	}

}
