package androidx.lifecycle;

/** Stand-in for androidx.lifecycle's observer entry: an observer with its state. */
public class o_2 {
    public final Object observer;

    public o_2(Object observer) {
        this.observer = observer;
    }
}
