/*
 * Keeps a list of servers, each with a name and an address, and lets the user add, edit, delete or
 * pick one. Two lists run side by side: serverList holds the Server objects and serverMaps holds
 * the NAME/IP maps the adapter shows. Every change writes both lists at the same index and then
 * notifies the adapter. The selection is a position plus the row view that carries the filled
 * highlight. The list is read from the app's files directory in onCreate and written back in
 * onPause, and picking a server hands its details back to the caller as the result.
 */
package com.RenneBex.vespec.RealWORX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.RenneBex.vespec.RealWORX.storage.Server;
import com.veex.vespec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerSelectActivity extends Activity {
	/**
	 * Index i in serverList and index i in serverMaps always describe the same server, because the
	 * list view's position is used to index both.
	 */
	private List<Server> serverList;
	private List<Map<String, String>> serverMaps = new ArrayList<Map<String,String>>();
	private Button selectButton, editButton, deleteButton, newButton;
	private ListView serverListView;
	private ServerListAdapter adapter;
	private View selectedView = null;
	/**
	 * A value of -1 means nothing is selected, and the edit, delete and select buttons then do
	 * nothing.
	 */
	private int selectedPosition = -1;
	
	/**
	 * The adapter redraws the highlight on every bind because the ListView reuses row views. A
	 * view that once showed the selected row may be bound to another position, so every row that
	 * is not selected gets reset to the outline background.
	 */
	private class ServerListAdapter extends SimpleAdapter {
		public ServerListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View ret = super.getView(position, convertView, parent);
			
			if(position == selectedPosition) {
				// This view is already the highlighted one, so nothing needs to be repainted.
				if(selectedView == ret) return ret;
				// Only one row may look selected, so the previously highlighted view is cleared
				// first.
				if(selectedView != null) {
					selectedView.findViewById(R.id.server_list_server_name_label).setBackgroundResource(R.drawable.line_rect_bg);
					selectedView.findViewById(R.id.server_list_server_ip_label).setBackgroundResource(R.drawable.line_rect_bg);
				}
				ret.findViewById(R.id.server_list_server_name_label).setBackgroundResource(R.drawable.line_fill_rect_bg);
				ret.findViewById(R.id.server_list_server_ip_label).setBackgroundResource(R.drawable.line_fill_rect_bg);
				// Remembered so the click listener can clear this highlight when another row is
				// tapped.
				selectedView = ret;
			} else {
				ret.findViewById(R.id.server_list_server_name_label).setBackgroundResource(R.drawable.line_rect_bg);
				ret.findViewById(R.id.server_list_server_ip_label).setBackgroundResource(R.drawable.line_rect_bg);
			}
			
			return ret;
		}
	}
	
	/**
	 * The result is handled in the dismiss listener, which fires whether the dialog was confirmed
	 * or cancelled, so the isConfirmed check filters out cancels.
	 */
	private void showAddServerDialog() {
		final ServerInfoDialog dialog = new ServerInfoDialog(ServerSelectActivity.this, R.style.fullHeightDialog);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if(!dialog.isConfirmed()) return;
				// A skip index of -1 matches no entry, so a new address is compared against every
				// stored server.
				if(isDuplicateIp(-1, dialog.getServerIp())) {
					new AlertDialog.Builder(ServerSelectActivity.this)
	            		.setTitle(R.string.alert_dialog_title_error)
	            		.setMessage(R.string.server_list_error_exist)
	            		.setPositiveButton(R.string.dialog_button_OK, null)
	            		.show();
					return;
				}
				// The new server is appended to both lists, keeping their indexes aligned.
				serverList.add(new Server(dialog.getServerName(), dialog.getServerIp()));
				Map<String, String> temp = new HashMap<String, String>();
				temp.put("NAME", dialog.getServerName());
				temp.put("IP", dialog.getServerIp());
				serverMaps.add(temp);
				adapter.notifyDataSetChanged();
			}
		});
		dialog.show();
	}
	
	private boolean isDuplicateIp(int skipIndex, String ip) {
		int end = serverList.size();
		for(int i = 0; i < end; i++) {
			if(i == skipIndex) continue;
			Server info = serverList.get(i);
			if(info.address.trim().equals(ip.trim())) return true;
		}
		return false;
	}
	
	private void setupListeners() {
		serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// a recycled view may now show another row
				if(selectedView == view && selectedPosition == position) return;
				
				// Clears the old highlight before painting the tapped row, so only one row is
				// filled at a time.
				if(selectedView != null) {
					selectedView.findViewById(R.id.server_list_server_name_label).setBackgroundResource(R.drawable.line_rect_bg);
					selectedView.findViewById(R.id.server_list_server_ip_label).setBackgroundResource(R.drawable.line_rect_bg);
				}
				view.findViewById(R.id.server_list_server_name_label).setBackgroundResource(R.drawable.line_fill_rect_bg);
				view.findViewById(R.id.server_list_server_ip_label).setBackgroundResource(R.drawable.line_fill_rect_bg);
				
				selectedView = view;
				selectedPosition = position;
			}
		});
		
		editButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a selection there is no entry to edit.
				if(selectedPosition < 0) return;
				final ServerInfoDialog dialog = new ServerInfoDialog(ServerSelectActivity.this, R.style.fullHeightDialog);
				// Pre-fills the dialog with the selected server's current name and address.
				dialog.setServerInfo(serverList.get(selectedPosition).name,
						serverList.get(selectedPosition).address);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface d) {
						if(!dialog.isConfirmed()) return;
						// The edited entry is skipped so that it does not collide with its own old
						// address.
						if(isDuplicateIp(selectedPosition, dialog.getServerIp())) {
							new AlertDialog.Builder(ServerSelectActivity.this)
				        		.setTitle(R.string.alert_dialog_title_error)
				        		.setMessage(R.string.server_list_error_exist)
				        		.setPositiveButton(R.string.dialog_button_OK, null)
				        		.show();
							return;
						}
						// The Server object is changed in place, so the edit reaches the file when
						// onPause writes serverList.
						serverList.get(selectedPosition).name = dialog.getServerName();
						serverList.get(selectedPosition).address = dialog.getServerIp();
						
						// The display map is updated as well; otherwise the row would keep its old
						// text after the adapter refresh.
						serverMaps.get(selectedPosition).put("NAME", dialog.getServerName());
						serverMaps.get(selectedPosition).put("IP", dialog.getServerIp());
						
						adapter.notifyDataSetChanged();
					}
				});
				dialog.show();
			}
		});
		
		newButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAddServerDialog();
			}
		});
		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(selectedPosition < 0) return;
				new AlertDialog.Builder(ServerSelectActivity.this)
					.setTitle(R.string.alert_dialog_title_warning)
					.setMessage(R.string.server_list_delete_alert_message)
					.setPositiveButton(R.string.dialog_button_Yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { 
							// Removes the same index from both lists. The selection is then
							// cleared because later positions shift down and the remembered view
							// may be reused.
							serverList.remove(selectedPosition);
							serverMaps.remove(selectedPosition);
							selectedPosition = -1;
							selectedView = null;
							adapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton(R.string.dialog_button_No, null)
					.show();
			}
		});
		
		selectButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(selectedPosition < 0) return;
		    	// The intent is used only as result data for the caller; it is never started here.
		    	Intent startIntent = new Intent(ServerSelectActivity.this, RealWORXLoginActivity.class);
				startIntent.putExtra("SERVER_NAME", serverList.get(selectedPosition).name);
				startIntent.putExtra("SERVER_IP", serverList.get(selectedPosition).address);
				startIntent.putExtra("USER_ID", serverList.get(selectedPosition).login);
				startIntent.putExtra("PASSWORD", serverList.get(selectedPosition).password);
				// RESULT_OK together with the extras tells the caller which server was chosen,
				// including its stored login and password.
				ServerSelectActivity.this.setResult(RESULT_OK, startIntent);
		    	ServerSelectActivity.this.finish();
		    }
		});
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.server_select);
        String path = getFilesDir().getAbsolutePath();
        // Loads from the app's files directory, the same path that onPause writes to.
        serverList = Server.loadServers(path);
        // Builds one display map per loaded server in load order, so list positions line up with
        // serverList.
        for(Server info:serverList) {
        	Map<String, String> temp = new HashMap<String, String>();
			temp.put("NAME", info.name);
			temp.put("IP", info.address);
			serverMaps.add(temp);
        }
        
        selectButton = (Button)findViewById(R.id.server_list_btSelect);
        editButton = (Button)findViewById(R.id.server_list_btEdit);
        deleteButton = (Button)findViewById(R.id.server_list_btDelete);
        newButton = (Button)findViewById(R.id.server_list_btNew);
        serverListView = (ListView)findViewById(R.id.server_list_lvServer);
        // The from and to arrays bind NAME to the name label and IP to the IP label of each row.
        adapter = new ServerListAdapter(ServerSelectActivity.this, serverMaps,
        		R.layout.server_list_item, new String[]{"NAME", "IP"},
        		new int[]{R.id.server_list_server_name_label, R.id.server_list_server_ip_label});
        serverListView.setAdapter(adapter);
        
        setupListeners();
        // With no saved servers, the add dialog opens at once so the user can enter the first one.
        if(serverList.size() == 0)
        	showAddServerDialog();
    }
	
	@Override
	public void onPause() {
		// Edits are written out whenever the screen is left: the system may end the app then.
		Server.writeServers(serverList, getFilesDir().getAbsolutePath());
		super.onPause();
	}
}
