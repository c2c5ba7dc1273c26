package androidx.lifecycle;

/** Stand-in for androidx.lifecycle (not served here): the lifecycle events. */
public abstract class Lifecycle {
    /**
     * No ON_ANY here, unlike androidx's Event.
     */
    public enum Event { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }
}
