package core.common;

import android.util.Log;

public final class Logger {
    private Logger() {}

    /** Logs the two parts joined, under the tag. */
    public static void log(String a, String b, String tag) {
        Log.d(tag, a + b);
    }
}
