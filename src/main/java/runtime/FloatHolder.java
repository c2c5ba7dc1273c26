package runtime;

/** A mutable float shared with a listener. */
public final class FloatHolder {
    /**
     * Public and unsynchronised; reads and writes belong on one thread.
     */
    public float value;
}
