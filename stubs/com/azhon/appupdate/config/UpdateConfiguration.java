// Stand-in for an APK-download library's configuration class (not served by any registry here).
// It keeps the flags the app sets under the short setter names the app calls; the download
// ignores them.
package com.azhon.appupdate.config;

public class UpdateConfiguration {
    public boolean a;
    public int b;
    public boolean c;
    public boolean d;

    public UpdateConfiguration a(boolean value) {
        a = value;
        return this;
    }

    public UpdateConfiguration a(int value) {
        b = value;
        return this;
    }

    public UpdateConfiguration b(boolean value) {
        c = value;
        return this;
    }

    public UpdateConfiguration c(boolean value) {
        d = value;
        return this;
    }
}
