package app.update.util;

/** Orders version names by their numbers, left to right, so "5.10.0-0" comes after "5.2.16-0". */
public final class VersionOrder {
    /** Below 0 when a is older than b, 0 when they are the same, above 0 when a is newer; a missing number counts as 0. */
    public static int compare(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static long number(String[] parts, int i) {
        return i < parts.length && parts[i].length() > 0 ? Long.parseLong(parts[i]) : 0;
    }

    private VersionOrder() {
    }
}
