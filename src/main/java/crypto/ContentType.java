package crypto;

/** A content type; the caller hands one in. */
public interface ContentType {
    /**
     * Untyped; the caller casts to what it expects.
     */
    Object value();
}
