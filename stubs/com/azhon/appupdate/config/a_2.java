// Stand-in for an APK-download library's configuration class (not served by any registry here),
// under the shortened name the app calls. It keeps the flags the app sets; the download ignores them.
package com.azhon.appupdate.config;

public class a_2 {
    public boolean a;
    public int b;
    public boolean c;
    public boolean d;

    public a_2 a(boolean value) {
        a = value;
        return this;
    }

    public a_2 a(int value) {
        b = value;
        return this;
    }

    public a_2 b(boolean value) {
        c = value;
        return this;
    }

    public a_2 c(boolean value) {
        d = value;
        return this;
    }
}
