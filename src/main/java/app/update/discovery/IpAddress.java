package app.update.discovery;

import android.text.TextUtils;

public final class IpAddress {
    public static String normalizeIpv4(String addr) {
        if(TextUtils.isEmpty(addr)) {
            return null;
        }

        String[] segs = null;
        try {
            segs = addr.split("\\.");
        } catch(Exception e) {
            return null;
        }

        if(segs == null) {
            return null;
        }

        // "10.0.1" splits into 3 parts and returns null.
        if(segs.length != 4) {
            return null;
        }

        for(int i = 0; i < 4; i++) {
            try {
                int v = Integer.parseInt(segs[i]);
                if(v >= 0 && v <= 255) {
                    // Each part is stored back in parsed form, which drops leading zeros: "007"
                    // becomes "7".
                    segs[i] = String.valueOf(v);
                } else {
                    return null;
                }
            } catch(Exception e) {
                return null;
            }
        }

        return segs[0] + "." + segs[1] + "." + segs[2] + "." + segs[3];
    }
}
