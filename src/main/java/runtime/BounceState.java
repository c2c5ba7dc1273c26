package runtime;

/** A mutable long shared with a listener, such as a frame time. */
public final class BounceState {
    /**
     * Public and unsynchronised; reads and writes belong on one thread.
     */
    public long value;
}
