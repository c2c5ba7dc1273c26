package app.overlay;

import com.draralor.mochi_app.MainActivity;

import channels.ResultHandler;

/**
 * Only clearMainActivityBuffer has an effect; it drops the imported bytes held by MainActivity.
 */
public final class ResetCallback implements ResultHandler {
    @Override
    public final void onStart() {
    }

    @Override
    public final void clearMainActivityBuffer(Object obj) {
        MainActivity.importedBytes = null;
    }

    @Override
    public final void requireKey(String key, String message, Object context) {
    }
}
