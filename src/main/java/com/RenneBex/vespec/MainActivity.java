package com.RenneBex.vespec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.RenneBex.vespec.RealWORX.RealWORXLoginActivity;
import com.RenneBex.vespec.spectrum380.ConnectActivity;
import com.RenneBex.vespec.v_igm.LoginActivity;
import com.RenneBex.vespec.v_igm.connection.SessionManager;
import com.RenneBex.vespec.v_igm.connection.SpectrumManager;
import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.manager.DownloadManager;
import com.veex.vespec.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import app.update.util.VersionOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Holds the labels shown in the list, in display order, which must match the switch in the
     * click listener because taps are dispatched by position.
     */
    ArrayList<String> menuItems;

    private void showVersionInfo() {
        TextView versionView = findViewById(R.id.textView2);
        try {
            PackageManager packageManager = getPackageManager();
            String packageName = "com.veex.vespec";
            int flags = 0;
            // Looks up a fixed package name; if that package is not installed,
            // NameNotFoundException is logged and the text view keeps whatever text the layout
            // gave it.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            String versionName = packageInfo.versionName;
            // For example, a version name of 2.1.0 produces the app_name string followed by " V
            // 2.1.0".
            String version_string = getResources().getString(R.string.app_name) + " V " + versionName;
            versionView.setText(version_string);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void setupMenuList() {
        menuItems = new ArrayList<>();
        menuItems.add("V-IGM");
        menuItems.add("Spectrum For CX380");
        menuItems.add("RealWORX");

        ListView feature_listview = findViewById(R.id.listView1);
        // The adapter shows menuItems in insertion order, so position 0 is V-IGM, 1 is the CX380
        // entry and 2 is RealWORX.
        feature_listview.setAdapter(new ArrayAdapter(this, android.R.layout.simple_expandable_list_item_1, menuItems));
        feature_listview.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Position indexes menuItems: 0 opens the V-IGM login, 1 the CX380 connect screen
                // and 2 the RealWORX login; any other position returns early, so startActivity is
                // never reached with a null intent.
                switch (position) {
                    case 0:
                        intent = new Intent(MainActivity.this, LoginActivity.class);
                        break;
                    case 1:
                        intent = new Intent(MainActivity.this, ConnectActivity.class);
                        break;
                    case 2:
                        intent = new Intent(MainActivity.this, RealWORXLoginActivity.class);
                        break;
                    default:
                        return;
                }
                MainActivity.this.startActivity(intent);
            }
        });
    }

    /*
        A separate thread is fired to get update information from the update server
    */
    void checkForUpdate() {
        // Parameters to get update info of this app from the update server
        JSONObject requestBody = new JSONObject();
        // A JSONException here is only logged; the thread still starts and posts whatever fields
        // were put before the failure.
        try{
            requestBody.put("type","app_version");
            requestBody.put("device","Android");
            requestBody.put("app_name","VeSpec");
        }catch(JSONException jsonException){
            jsonException.printStackTrace();
        }

        new Thread(new Runnable(){
            @Override
            public void run() {
                try{
                    // The endpoint can be overridden through the vespec.update.url system
                    // property; otherwise the built-in default is used.
                    URL url = new URL(System.getProperty("vespec.update.url", "https://www.updates.example/api/service/web"));

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    String postBodyString = requestBody.toString();

                    // Headers are set before the body is written, because they cannot change once
                    // output begins; setDoOutput must come before getOutputStream, or
                    // getOutputStream throws.
                    connection.setRequestProperty("Content-Length", String.valueOf(postBodyString.length()));
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    connection.getOutputStream().write(postBodyString.getBytes());

                    // Any status other than 200 ends the check without a dialog.
                    if(connection.getResponseCode() ==  200){
                        // Retrieve response string
                        InputStream inputStream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        StringBuilder strBuilder = new StringBuilder();
                        String line;
                        try {
                            // readLine strips line breaks, so a multi-line reply is joined into
                            // one string; on a read error the exception is logged and the partial
                            // text is still parsed.
                            while ((line = reader.readLine()) != null) {
                                strBuilder.append(line);
                            }
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        } finally {
                            inputStream.close();
                        }
                        String response = strBuilder.toString();

                        //Parse returned string
                        JSONObject jsonObjectVecloudResponse = new JSONObject(response);
                        // getJSONObject and getString throw JSONException when a key is missing,
                        // and the outer catch logs it, so a reply without these fields ends the
                        // check without a dialog.
                        JSONObject jsonObjectResult = jsonObjectVecloudResponse.getJSONObject("result");
                        if(jsonObjectResult != null){
                            final String appUrl = jsonObjectResult.getString("appUrl");
                            final String version = jsonObjectResult.getString("version");
                            String currentVersion = getPackageManager().getPackageInfo(getPackageName(),0).versionName;

                            // The dialog appears only when VersionOrder.compare returns a negative
                            // value for the installed version name against the server's version;
                            // zero or positive results show nothing.
                            if(0 >  VersionOrder.compare(currentVersion, version)){
                                // Dialogs have to be built on the UI thread, so the work is handed
                                // over through runOnUiThread; appUrl and version are declared
                                // final so the nested listeners can capture them.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setTitle("Update Available")
                                                .setMessage("A new version("+ version + ") is available. Please update the application.")
                                                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Start Download new version apk
                                                        UpdateConfiguration updateConfig = new UpdateConfiguration();
                                                        updateConfig.a(true);
                                                        updateConfig.a(-1);
                                                        updateConfig.c(true);
                                                        updateConfig.b(true);
                                                        // The manager is obtained for this activity and
                                                        // given the file name, configuration, source URL,
                                                        // icon and version name; download is called only
                                                        // after all of these are set.
                                                        DownloadManager manager = DownloadManager.getInstance(MainActivity.this);
                                                        manager.setApkName("appupdate.apk");
                                                        manager.setConfiguration(updateConfig);
                                                        manager.setApkUrl(appUrl);
                                                        manager.setSmallIcon(R.drawable.ic_launcher);
                                                        manager.setApkVersionName(version);
                                                        manager.download();
                                                    }
                                                })
                                                .setNegativeButton("Not now",null)
                                                .create()
                                                .show();
                                    }
                                });

                            }
                        }
                    }

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /*
        Override onBackPressed to show a warning dialog to user before exiting
    */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder ( this )
                .setTitle(R.string.alert_dialog_title_warning)
                .setMessage(R.string.login_before_exit)
                .setPositiveButton(R.string.dialog_button_Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when the user confirms: the session is reset and disconnected,
                        // and the spectrum manager is reset, before the activity finishes.
                        SessionManager sessionManager = SessionManager.getInstance();
                        sessionManager.resetSession();
                        sessionManager.disconnect();
                        SpectrumManager.getInstance().onReset();

                        MainActivity.this.finish();
                        // System.exit ends the whole process after finish, so static singletons
                        // such as these managers do not carry over into the next launch.
                        System.exit(0); // Exit software
                    }
                })
                .setNegativeButton(R.string.dialog_button_No,null)
                .show();

    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        // The layout must be set before setupMenuList and showVersionInfo run, since both look up
        // views with findViewById.
        setContentView(R.layout.activity_main);

        setupMenuList();
        showVersionInfo();
        TextView copyrightView = findViewById(R.id.textView1);
        copyrightView.setText(R.string.app_copyright);

        // Called last and returns at once, because the network request runs on its own thread.
        checkForUpdate();
    }
}
