package runtime;

/** A mutable int shared with a listener. */
public final class IndexHolder {
    /**
     * Public and unsynchronised; reads and writes belong on one thread.
     */
    public int value;
}
