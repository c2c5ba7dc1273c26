package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for androidx.lifecycle's registry: records the events handed to it, in order. */
public class LifecycleRegistry extends Lifecycle {
    public final List<Event> events = new ArrayList<>();

    /**
     * Only records; androidx's registry also moves state and notifies observers.
     */
    public void handleLifecycleEvent(Event event) {
        events.add(event);
    }
}
