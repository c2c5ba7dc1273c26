package storage;

import android.content.Context;

import javax.crypto.Cipher;

import serialization.Request;

/** One secure storage: its context and options. */
public final class SecureStorage {
    public Context context;
    public StorageOptions config;

    public SecureStorage(Context context, StorageOptions config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Stand-in for the device's biometric prompt, which cannot be shown here: it authenticates at
     * once and hands the cipher back through callback.onSuccess.
     */
    public void authenticate(Cipher cipher, StorageCallback callback) {
        // Calls back at once, before authenticate returns.
        callback.onSuccess(cipher);
    }

    /**
     * Deletes all data of this storage (every entry of its preferences file), then tells the
     * callback success. The request is not run here; the caller runs it with executeRequest.
     */
    public void emergencyReset(Request request, StorageCallback callback) {
        // apply writes in the background; success is reported before the write reaches disk.
        context.getSharedPreferences(config.getPreferencesName(), Context.MODE_PRIVATE).edit().clear().apply();
        callback.onSuccess(null);
    }

    /** Runs a pending method call with the handler and result set on it; no handler, nothing. */
    public static void executeRequest(Request request) {
        // A missing request or handler is dropped without a result.
        if (request == null || request.handler == null) {
            return;
        }
        // The request itself is passed as the call.
        request.handler.onMethodCall(request, request.result);
    }
}
