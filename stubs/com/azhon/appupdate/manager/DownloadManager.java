// Stand-in for an APK-download library's manager (not served by any registry here): download()
// downloads the APK URL to the named file in the app's storage on a background thread, then hands
// the file to the package installer with an Intent.
package com.azhon.appupdate.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.azhon.appupdate.config.UpdateConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies the APK at the set URL into a file of that name in the app's files directory on a new
 * thread, then starts an install intent for it; a failed download only prints its stack trace.
 */
public class DownloadManager {
    private final Context context;
    private String apkName;
    private String apkUrl;
    public UpdateConfiguration config;
    public int smallIcon;
    public String versionName;

    private DownloadManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DownloadManager getInstance(Context context) {
        return new DownloadManager(context);
    }

    public DownloadManager setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadManager setConfiguration(UpdateConfiguration config) {
        this.config = config;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public DownloadManager setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public DownloadManager setApkVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public void download() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File apk = new File(context.getFilesDir(), apkName);
                try (InputStream in = new URL(apkUrl).openStream();
                     OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        }).start();
    }
}
