/*
 * Wraps one Runnable in a final field so it can be queued.
 */
package messaging;

/** One queued action. */
public final class QueuedAction {
    public final Runnable runnable;

    public QueuedAction(Runnable runnable) {
        this.runnable = runnable;
    }
}
