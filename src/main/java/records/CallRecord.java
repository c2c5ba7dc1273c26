package records;

/** A pair of values, such as an open APK and the entry found in it. */
public final class CallRecord {
    public final int kind;
    public Object first;
    public Object second;

    /**
     * marker is ignored; first and second start as null.
     */
    public CallRecord(int kind, boolean marker) {
        this.kind = kind;
    }
}
