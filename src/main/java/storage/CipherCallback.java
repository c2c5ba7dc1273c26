package storage;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import app.securestorage.DartEventSender;

import java.util.HashMap;

import javax.crypto.Cipher;

/**
 * Second half of moving the biometric app key (DartEventSender mode 10): once the cipher for the
 * current location is authenticated, the app key is stored there, encrypted with that cipher, and
 * removed from the old location.
 */
public final class CipherCallback implements StorageCallback {
    /**
     * Name of the preference entry holding the encrypted app key, the same in both locations.
     */
    private static final String APP_KEY = "BVGhinzTuxvS8tUBjn2M8GDVmtnQcMTBoE5CzLEWgkL2bQDduRWITXxENBDrG";

    /** The mode-10 DartEventSender; its secretKey holds the SecureStorage. */
    public final DartEventSender owner;
    /** Options of the current location. */
    public final StorageOptions options;
    /** Cipher for the current location, initialised for encryption. */
    public final Cipher cipher;
    /** The decrypted app key. */
    public final byte[] appKey;
    public final StorageCallback callback;
    /** 1: relocation, the only use. */
    public final int mode;

    public CipherCallback(DartEventSender owner, StorageOptions options, Cipher cipher, byte[] appKey,
            StorageCallback callback, int mode) {
        this.owner = owner;
        this.options = options;
        this.cipher = cipher;
        this.appKey = appKey;
        this.callback = callback;
        this.mode = mode;
    }

    @Override
    public void onSuccess(Object result) {
        try {
            // A Throwable result lands in the catch below, so nothing is written.
            ResultUtil.checkResult(result);
            Context context = ((SecureStorage) owner.secretKey).context;
            String encrypted = Base64.encodeToString(cipher.doFinal(appKey), Base64.DEFAULT);
            // Stored at the new location before the old one is removed, so a failure in between
            // leaves a copy.
            context.getSharedPreferences(options.getPreferencesName(), Context.MODE_PRIVATE).edit()
                    .putString(APP_KEY, encrypted).apply();
            // The old location: these options with storageNamespace removed when present, added
            // when absent.
            HashMap<String, Object> map = new HashMap<>(options.options);
            // Example: options with a storageNamespace lead to the file without it; options
            // without one lead to the file with the namespace added.
            if (options.hasStorageNamespace()) {
                map.remove("storageNamespace");
            } else {
                map.put("storageNamespace", options.getStorageNamespace());
            }
            StorageOptions oldOptions = new StorageOptions(map);
            context.getSharedPreferences(oldOptions.getPreferencesName(), Context.MODE_PRIVATE).edit()
                    .remove(APP_KEY).apply();
        } catch (Exception e) {
            Log.e("FlutterSecureStorage", "Failed to store biometric app key at its new location", e);
            // Reported once; the success call below is skipped.
            callback.onError(e);
            return;
        }
        // Success is reported only after both edits.
        callback.onSuccess(null);
    }

    @Override
    public void onError(Exception e) {
        callback.onError(e);
    }
}
