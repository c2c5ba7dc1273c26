package aead;

/** Parameters of a nonce-based AEAD key: sizes in bytes and the prefix variant. */
public final class NonceAeadParameters {
    public final int keySize;
    public final int ivSize;
    public final int tagSize;
    public final AeadVariant variant;

    /**
     * Boxed sizes are unboxed here, so passing null throws NullPointerException.
     */
    public NonceAeadParameters(Integer keySize, Integer ivSize, Integer tagSize, AeadVariant variant) {
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.tagSize = tagSize;
        this.variant = variant;
    }
}
