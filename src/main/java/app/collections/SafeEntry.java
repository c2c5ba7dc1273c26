/*
 * Holds one fixed key and observer pair as a Map.Entry node with public next and prev links, so
 * entries can be chained into a doubly linked list by whoever sets those links.
 */
package app.collections;

import androidx.lifecycle.ObserverWithState;

import java.util.Map;

public final class SafeEntry implements Map.Entry {
    /**
     * The entry never updates these links itself; code that inserts or removes an entry must fix
     * both neighbours.
     */
    public SafeEntry next;
    public SafeEntry prev;
    public final Object key;
    public final ObserverWithState value;

    public SafeEntry(Object key, ObserverWithState value) {
        this.key = key;
        this.value = value;
    }

    @Override // java.util.Map.Entry
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SafeEntry) {
            SafeEntry safeEntry = (SafeEntry) obj;
            // Key and value must be non-null, since equals and hashCode call methods on them; only
            // another SafeEntry can compare equal.
            if (this.key.equals(safeEntry.key) && this.value.equals(safeEntry.value)) {
                return true;
            }
        }
        return false;
    }

    @Override // java.util.Map.Entry
    public final Object getKey() {
        return this.key;
    }

    @Override // java.util.Map.Entry
    public final Object getValue() {
        return this.value;
    }

    @Override // java.util.Map.Entry
    public final int hashCode() {
        return this.value.hashCode() ^ this.key.hashCode();
    }

    @Override // java.util.Map.Entry
    public final Object setValue(Object value) {
        // Entries are read-only, so any setValue call throws.
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public final String toString() {
        return this.key + "=" + this.value;
    }
}
