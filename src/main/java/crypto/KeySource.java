package crypto;

/** A source of key material; the caller hands one in. */
public interface KeySource {
    /**
     * Untyped key material; the caller casts to what it expects.
     */
    Object key();
}
