package io.flutter.embedding.engine;

import android.util.Log;

/** Stand-in for the engine's native interface. */
public class FlutterJNI {
    public boolean fontManagerPrefetched;

    /** Logs a message the way the engine's log does. */
    public static void log(String message) {
        Log.i("flutter", message);
    }

    /**
     * Only sets a flag; the engine's version calls native code.
     */
    public void prefetchDefaultFontManager() {
        fontManagerPrefetched = true;
    }
}
