package app.util;

import android.os.Bundle;

/** Small string helpers. */
public final class StringUtils {
    private StringUtils() {
    }

    /** A bundle of string extras from key, value, key, value... */
    public static Bundle bundleOf(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /** first + separator + second. */
    public static String concatWithSeparator(String first, String separator, String second) {
        return first + separator + second;
    }
}
