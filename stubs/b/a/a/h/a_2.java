// Stand-in for an APK-download library's manager (not served by any registry here), under the
// shortened names the app calls: a() downloads the APK URL to the named file in the app's storage on
// a background thread, then hands the file to the package installer with an Intent.
package b.a.a.h;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class a_2 {
    private final Context context;
    private String apkName;
    private String apkUrl;
    public com.azhon.appupdate.config.a_2 config;
    public int smallIcon;
    public String versionName;

    private a_2(Context context) {
        this.context = context.getApplicationContext();
    }

    public static a_2 a(Context context) {
        return new a_2(context);
    }

    public a_2 a(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public a_2 a(com.azhon.appupdate.config.a_2 config) {
        this.config = config;
        return this;
    }

    public a_2 b(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public a_2 a(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    public a_2 c(String versionName) {
        this.versionName = versionName;
        return this;
    }

    public void a() {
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
