package aead;

/** Parameters of an AES-CTR + HMAC AEAD key: key sizes in bytes and the prefix variant. */
public final class AesCtrHmacAeadParameters {
    public final int aesKeySize;
    public final int hmacKeySize;
    public final AeadVariant variant;

    /**
     * Sizes are in bytes and are stored without range checks.
     */
    public AesCtrHmacAeadParameters(int aesKeySize, int hmacKeySize, AeadVariant variant) {
        this.aesKeySize = aesKeySize;
        this.hmacKeySize = hmacKeySize;
        this.variant = variant;
    }

    /** Keys with these parameters need an id exactly when their output is prefixed. */
    public boolean hasIdRequirement() {
        // ID_PREFIX and LEGACY_ID_PREFIX both count, since each writes the id into the prefix.
        return variant != AeadVariant.NO_PREFIX;
    }
}
