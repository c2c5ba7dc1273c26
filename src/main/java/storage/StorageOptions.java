package storage;

import java.util.HashMap;
import java.util.Map;

/**
 * A storage's options as given by the caller. Without a "storageNamespace" entry the data lives in
 * the plain preferences file; with one, in a file named after the namespace.
 */
public final class StorageOptions {
    /** Preferences name used when the options give none. */
    private static final String DEFAULT_PREFERENCES_NAME = "FlutterSecureStorage";
    /** Namespace reported when the options give none. */
    private static final String DEFAULT_NAMESPACE = "default";

    public final HashMap<String, Object> options;
    /** From "resetOnError": the String "true" or Boolean true. */
    public final boolean resetOnError;

    public StorageOptions(Map<String, ?> options) {
        // Copies the caller's map, so later changes to it don't reach these options. A null map
        // gives empty options.
        this.options = options == null ? new HashMap<>() : new HashMap<>(options);
        Object reset = this.options.get("resetOnError");
        // Only Boolean true or the exact String "true" count. "TRUE", other values and a missing
        // entry all leave this false.
        this.resetOnError = Boolean.TRUE.equals(reset) || "true".equals(reset);
    }

    public boolean hasStorageNamespace() {
        Object namespace = options.get("storageNamespace");
        // An empty namespace counts as none, so the data stays in the plain preferences file.
        return namespace != null && !namespace.toString().isEmpty();
    }

    /** The "storageNamespace" entry, or DEFAULT_NAMESPACE when there is none. */
    public String getStorageNamespace() {
        return hasStorageNamespace() ? options.get("storageNamespace").toString() : DEFAULT_NAMESPACE;
    }

    /**
     * The "sharedPreferencesName" entry or DEFAULT_PREFERENCES_NAME; with a namespace, that name
     * followed by "_" and the namespace.
     */
    public String getPreferencesName() {
        Object name = options.get("sharedPreferencesName");
        String base = name != null && !name.toString().isEmpty() ? name.toString() : DEFAULT_PREFERENCES_NAME;
        // For example, name "prefs" with namespace "work" gives "prefs_work". With no name it
        // gives "FlutterSecureStorage_work".
        return hasStorageNamespace() ? base + "_" + getStorageNamespace() : base;
    }
}
