package aead;

/** How ciphertexts are prefixed: not at all, with 0x01 + id, or with the legacy 0x00 + id. */
public enum AeadVariant {
    /**
     * The only variant for which keys need no id.
     */
    NO_PREFIX,
    ID_PREFIX,
    LEGACY_ID_PREFIX
}
