package runtime;

import android.util.Log;

/**
 * Reports failed checks. The methods only log; the caller then returns null itself. Also used as a
 * plain marker type.
 */
public class CheckReporter {
    private static final String TAG = "Checks";

    /** Reports a failed check with a message. */
    public static void fail(String message) {
        Log.e(TAG, message);
    }

    /** Reports a failed check about a value: the message followed by the value. */
    public static void fail(Object value, String message) {
        // The value follows the message with no separator.
        Log.e(TAG, message + value);
    }
}
