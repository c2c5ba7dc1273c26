package runtime;

/** Null-safe checks. */
public final class Checks {
    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal; a null never equals a non-null.
        return first == null ? second == null : first.equals(second);
    }

    /** A late-initialised field was read before it was set. */
    public static void throwUninitialized(String name) {
        // Always throws, so code after a call to it never runs.
        throw new IllegalStateException("lateinit property " + name + " has not been initialized");
    }
}
