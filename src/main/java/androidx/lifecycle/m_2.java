package androidx.lifecycle;

import android.util.Log;

/**
 * Reports failed checks. The methods only log; the caller then returns null itself. Also used as a
 * plain marker type.
 */
public class m_2 {
    private static final String TAG = "Checks";

    /** Reports a failed check with a message. */
    public static void h(String message) {
        Log.e(TAG, message);
    }

    /** Reports a failed check about a value: the message followed by the value. */
    public static void g(Object value, String message) {
        Log.e(TAG, message + value);
    }

    /** Reports a failed check about a value: the message followed by the value. */
    public static void j(Object value, String message) {
        Log.e(TAG, message + value);
    }
}
