/*
 * Screen that manages a stored list of servers and returns one to its caller for login. servers
 * holds the IgmServer records loaded from the app files directory, and serverItems holds matching
 * NAME/IP maps for the adapter. Every add, edit and delete changes both lists at the same index,
 * so they stay aligned. Tapping a row records selectedPosition and selectedView and highlights the
 * row; Edit, Delete and Select act on that position and do nothing while it is -1. Select returns
 * the server's name, address, user name and password as a RESULT_OK intent, and onPause writes the
 * list back.
 */
package com.RenneBex.vespec.v_igm;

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

import com.RenneBex.vespec.v_igm.model.IgmServer;
import com.veex.vespec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerSelectActivity extends Activity {
    private ListView serverListView;
    private ServerAdapter serverAdapter;
    private Button selectButton;
    private Button editButton;
    private Button deleteButton;
    private Button newButton;
    // View of selected list item
    private View selectedView = null;
    // index of selected list item
    private int selectedPosition = -1;
    
    // Data set for server data items
    private List<IgmServer> servers;
    // Data set for server list items
    private List<Map<String, String>> serverItems = new ArrayList<Map<String, String>>();
    
    // SimpleAdapter customization
    private class ServerAdapter extends SimpleAdapter {
        public ServerAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView binds NAME and IP to the two labels; only the backgrounds are handled
            // here.
            View view = super.getView(position, convertView, parent);
            // The currently selected item gets the filled background, all
            // other items get the plain one. Item views may be reused on
            // refresh, so the background is adjusted for every view.
            
            // currently selected
            if (position == ServerSelectActivity.this.selectedPosition) {
                // equal to selectedView, don't update
                if (ServerSelectActivity.this.selectedView == view) {
                    // This row is already highlighted and tracked, so there is nothing to change.
                    return view;
                }
                
                // not equal to selectedView, move the highlight here
                if (ServerSelectActivity.this.selectedView != null) {
                    // not null, clear previous selected background
                    ServerSelectActivity.this.selectedView.findViewById(R.id.server_list_server_name_label)
                        .setBackgroundResource(R.drawable.line_rect_bg);
                    ServerSelectActivity.this.selectedView.findViewById(R.id.server_list_server_ip_label)
                        .setBackgroundResource(R.drawable.line_rect_bg);
                }
                
                // background for current item
                view.findViewById(R.id.server_list_server_name_label)
                    .setBackgroundResource(R.drawable.line_fill_rect_bg);
                view.findViewById(R.id.server_list_server_ip_label)
                    .setBackgroundResource(R.drawable.line_fill_rect_bg);
                // Tracks the view now showing the selected row, so the next change can clear its
                // background.
                ServerSelectActivity.this.selectedView = view;
            } else {
                // plain background
                view.findViewById(R.id.server_list_server_name_label)
                    .setBackgroundResource(R.drawable.line_rect_bg);
                view.findViewById(R.id.server_list_server_ip_label)
                    .setBackgroundResource(R.drawable.line_rect_bg);
            }
            
            return view;
        }
    }
    
    // show add-server dialog
    private void showAddDialog() {
        // Opens an empty ServerInfoDialog; the new entry is checked and added in the dismiss
        // listener.
        final ServerInfoDialog dialog = new ServerInfoDialog(this, R.style.fullHeightDialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog_) {
                // A dismissal without confirmation leaves isConfirmed false, and nothing is added.
                if (dialog.isConfirmed()) {
                    // add new item
                    if (ServerSelectActivity.this.isDuplicate(-1, dialog.getServerIp())) {
                        new AlertDialog.Builder(ServerSelectActivity.this)
                            .setTitle(R.string.alert_dialog_title_error)
                            .setMessage(R.string.server_list_error_exist)
                            .setPositiveButton(R.string.dialog_button_OK, null)
                            .show();
                    } else {
                        // The record and its row are appended together, so indexes in both lists
                        // stay equal.
                        ServerSelectActivity.this.servers.add(new IgmServer(dialog.getServerName(), dialog.getServerIp()));
                        Map<String, String> item = new HashMap<String, String>();
                        item.put("NAME", dialog.getServerName());
                        item.put("IP", dialog.getServerIp());
                        ServerSelectActivity.this.serverItems.add(item);
                        // Refreshes the list so the new row shows; selection is unchanged.
                        ServerSelectActivity.this.serverAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        dialog.show();
    }
    
    // check duplication of server entry
    private boolean isDuplicate(int exceptThis, String ip) {
        int count = this.servers.size();
        for (int i = 0; i < count; ++i) {
            // Skips the row being edited, so saving an entry with its own unchanged address is not
            // a duplicate.
            if (i == exceptThis) {
                continue;
            }
            
            // servers.size() is always equal to serverItems.size()
            if (this.servers.get(i).address.trim().equals(ip.trim())) {
                return true;
            }
        }
        
        return false;
    }
    
    private void setupListeners() {
        // select server
        this.serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Tapping the already highlighted row does nothing; a recycled view may now show
                // another row.
                if (ServerSelectActivity.this.selectedView == view
                        && ServerSelectActivity.this.selectedPosition == position) {
                    return;
                }
                
                // change background for currently selected 
                if (ServerSelectActivity.this.selectedView != null) {
                    // clear previous selected background
                    ServerSelectActivity.this.selectedView.findViewById(R.id.server_list_server_name_label)
                        .setBackgroundResource(R.drawable.line_rect_bg);
                    ServerSelectActivity.this.selectedView.findViewById(R.id.server_list_server_ip_label)
                        .setBackgroundResource(R.drawable.line_rect_bg);
                }
                
                // background for current item
                view.findViewById(R.id.server_list_server_name_label)
                    .setBackgroundResource(R.drawable.line_fill_rect_bg);
                view.findViewById(R.id.server_list_server_ip_label)
                    .setBackgroundResource(R.drawable.line_fill_rect_bg);
                
                // Both values are stored: getView compares the position, and the view is kept so
                // its background can be cleared on the next change.
                ServerSelectActivity.this.selectedView = view;
                ServerSelectActivity.this.selectedPosition = position;
            }
        });
        
        // edit server
        this.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no row is selected.
                if (ServerSelectActivity.this.selectedPosition < 0) {
                    // no server is currently selected
                    return;
                }
                
                final ServerInfoDialog dialog = new ServerInfoDialog(ServerSelectActivity.this, R.style.fullHeightDialog);
                // The dialog opens filled with the selected server's current name and address.
                dialog.setValues(
                    ServerSelectActivity.this.servers.get(
                            ServerSelectActivity.this.selectedPosition).name,
                    ServerSelectActivity.this.servers.get(
                            ServerSelectActivity.this.selectedPosition).address
                );
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog_) {
                        if (dialog.isConfirmed()) {
                            // update dialog item
                            if (ServerSelectActivity.this.
                                isDuplicate(ServerSelectActivity.this.selectedPosition, dialog.getServerIp()))
                            {
                                new AlertDialog.Builder(ServerSelectActivity.this)
                                    .setTitle(R.string.alert_dialog_title_error)
                                    .setMessage(R.string.server_list_error_exist)
                                    .setPositiveButton(R.string.dialog_button_OK, null)
                                    .show();
                            } else {
                                // Fields are updated in place on the existing IgmServer and its
                                // row map; the user name and password stay as they were.
                                ServerSelectActivity.this.servers.get(
                                        ServerSelectActivity.this.selectedPosition).name = dialog.getServerName();
                                ServerSelectActivity.this.servers.get(
                                        ServerSelectActivity.this.selectedPosition).address = dialog.getServerIp();
                                ServerSelectActivity.this.serverItems.get(
                                        ServerSelectActivity.this.selectedPosition).put("NAME", dialog.getServerName());
                                ServerSelectActivity.this.serverItems.get(
                                        ServerSelectActivity.this.selectedPosition).put("IP", dialog.getServerIp());
                                // Redraws the rows so the edited name and address appear.
                                ServerSelectActivity.this.serverAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
                
                dialog.show();
            }
        });
        
        // add server
        this.newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        
        // delete server
        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServerSelectActivity.this.selectedPosition < 0) {
                    // no item is currently selected
                    return;
                }
                
                // remove selected item
                new AlertDialog.Builder(ServerSelectActivity.this)
                    .setTitle(R.string.alert_dialog_title_warning)
                    .setMessage(R.string.server_list_delete_alert_message)
                    .setPositiveButton(R.string.dialog_button_Yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same index is removed from both lists, and the selection is
                            // cleared because that index no longer names the deleted server.
                            ServerSelectActivity.this.servers.remove(ServerSelectActivity.this.selectedPosition);
                            ServerSelectActivity.this.serverItems.remove(ServerSelectActivity.this.selectedPosition);
                            ServerSelectActivity.this.selectedPosition = -1;
                            ServerSelectActivity.this.selectedView = null;
                            // With selectedPosition at -1, getView gives every row the plain
                            // background.
                            ServerSelectActivity.this.serverAdapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_No, null)
                    .show();
            }
        });
        
        // select
        this.selectButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ServerSelectActivity.this.selectedPosition < 0) {
                    // no item is currently selected
                    return;
                }
                
                // return the selected server for login
                Intent intent = new Intent(ServerSelectActivity.this, LoginActivity.class);
                // Extras come from the selected IgmServer, including its stored user name and
                // password.
                intent.putExtra(
                    "SERVER_NAME",
                    ServerSelectActivity.this.servers.get(ServerSelectActivity.this.selectedPosition).name);
                intent.putExtra(
                    "SERVER_IP",
                    ServerSelectActivity.this.servers.get(ServerSelectActivity.this.selectedPosition).address);
                intent.putExtra(
                    "USER_ID",
                    ServerSelectActivity.this.servers.get(ServerSelectActivity.this.selectedPosition).userName);
                intent.putExtra(
                    "PASSWORD",
                    ServerSelectActivity.this.servers.get(ServerSelectActivity.this.selectedPosition).passwordText);
                // The intent is handed back as result data to the activity that started this one;
                // naming LoginActivity as its class does not start a new activity here.
                ServerSelectActivity.this.setResult(Activity.RESULT_OK, intent);
                
                ServerSelectActivity.this.finish();
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_select);
        
        // Loaded before the rows are built, so each server gets its row at the same index.
        this.servers = IgmServer.loadList(getFilesDir().getAbsolutePath());
        for (IgmServer server : this.servers) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("NAME", server.name);
            item.put("IP", server.address);
            this.serverItems.add(item);
        }
        
        // get controls
        this.selectButton = (Button) findViewById(R.id.server_list_btSelect);
        this.editButton = (Button) findViewById(R.id.server_list_btEdit);
        this.deleteButton = (Button) findViewById(R.id.server_list_btDelete);;
        this.newButton = (Button) findViewById(R.id.server_list_btNew);
        this.serverListView = (ListView) findViewById(R.id.server_list_lvServer);
        // initialize server list
        this.serverAdapter = new ServerAdapter(
            this,
            this.serverItems, 
            R.layout.server_list_item, 
            new String[]{"NAME", "IP"}, 
            new int[]{R.id.server_list_server_name_label, R.id.server_list_server_ip_label});
        // The adapter wraps serverItems directly, so later changes to that list need only
        // notifyDataSetChanged.
        this.serverListView.setAdapter(serverAdapter);
        
        setupListeners();
        
        // With no stored servers, the add dialog opens right away.
        if (this.servers.size() == 0) {
            // show add-server dialog
            showAddDialog();
        }
    }
    
    @Override
    public void onPause() {
        // save server list: the system may end the app once it is left
        IgmServer.writeList(this.servers, this.getFilesDir().getAbsolutePath());
        
        // The write runs before super.onPause on every pause, so adds, edits and deletes are kept
        // without a separate save step.
        super.onPause();
    }
}
