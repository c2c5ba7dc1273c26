package app.overlay;

import com.draralor.mochi_app.MainActivity;

import channel.MethodResult;

/**
 * Only success has an effect; it drops the imported bytes held by MainActivity.
 */
public final class ResetCallback implements MethodResult {
    @Override
    public final void notImplemented() {
    }

    @Override
    public final void success(Object obj) {
        MainActivity.importedBytes = null;
    }

    @Override
    public final void error(String key, String message, Object context) {
    }
}
