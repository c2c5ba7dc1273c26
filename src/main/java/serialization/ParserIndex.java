/*
 * Pairs a serialized form's class with a type id as a map key. Equality compares the classes by
 * identity and the ids with Objects.equals, and hashCode hashes both, so equal keys share one
 * hash.
 */
package serialization;

import java.util.Objects;

/** Map key for a parser: the serialized form's class and the type id. */
public final class ParserIndex {
    public final Class<?> recordClass;
    public final String typeId;

    public ParserIndex(Class<?> recordClass, String typeId) {
        this.recordClass = recordClass;
        this.typeId = typeId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ParserIndex)) {
            return false;
        }
        ParserIndex index = (ParserIndex) other;
        return recordClass == index.recordClass && Objects.equals(typeId, index.typeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordClass, typeId);
    }

    @Override
    public String toString() {
        // A null class prints as "null"; otherwise its simple name, then a space and the id.
        return (recordClass == null ? "null" : recordClass.getSimpleName()) + " " + typeId;
    }
}
