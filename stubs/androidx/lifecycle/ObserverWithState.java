package androidx.lifecycle;

/** Stand-in for androidx.lifecycle's observer entry: an observer with its state. */
public class ObserverWithState {
    public final Object observer;

    public ObserverWithState(Object observer) {
        this.observer = observer;
    }
}
