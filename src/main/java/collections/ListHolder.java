package collections;

import java.util.Collections;
import java.util.List;

/** The shared empty list. */
public final class ListHolder {
    /**
     * Raw type so any caller can assign it; the list is immutable.
     */
    public static final List EMPTY = Collections.emptyList();
}
