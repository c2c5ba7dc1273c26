package mac;

/** How MAC tags are prefixed: not at all, with 0x01 + id, or with the legacy 0x00 + id. */
public enum HmacVariant {
    /**
     * ID_PREFIX and LEGACY_ID_PREFIX match OutputPrefix.forId and forLegacyId.
     */
    NO_PREFIX,
    ID_PREFIX,
    LEGACY_ID_PREFIX
}
