package tasks;

/** A call posted for later: running it fires its target. */
public final class PendingCall {
    /**
     * Set once at construction. A pending call only ever fires this target.
     */
    public final Target target;

    public PendingCall(Target target) {
        this.target = target;
    }

    /** What a pending call fires. */
    public interface Target {
        void fire();
    }
}
