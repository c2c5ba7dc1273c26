package engine;

import java.util.LinkedHashMap;

/** Stand-in for Flutter's engine cache: running engines by key. */
public final class EngineRegistry {
    private static final EngineRegistry INSTANCE = new EngineRegistry();
    public final LinkedHashMap<String, EngineHandle> engines = new LinkedHashMap<>();

    public static EngineRegistry getInstance() {
        return INSTANCE;
    }

    /** A null engine removes the key. */
    public void put(String key, EngineHandle engine) {
        if (engine == null) {
            engines.remove(key);
        } else {
            engines.put(key, engine);
        }
    }

    public EngineHandle get(String key) {
        return engines.get(key);
    }
}
