package serialization;

import java.util.Objects;

/** A key parser, known by the type id it parses. Equal when of the same class and type id. */
public class KeyParser {
    public final String typeId;

    public KeyParser(String typeId) {
        this.typeId = typeId;
    }

    @Override
    public boolean equals(Object other) {
        // Exact class match, so a subclass never equals its parent.
        return other != null && other.getClass() == getClass() && Objects.equals(((KeyParser) other).typeId, typeId);
    }

    @Override
    public int hashCode() {
        // Hashes the class as well, matching equals.
        return Objects.hash(getClass(), typeId);
    }
}
