package mac;

/** Parameters of an HMAC key: key and tag sizes in bytes, prefix variant and hash function. */
public final class HmacParameters {
    public final int keySize;
    public final int tagSize;
    public final HmacVariant variant;
    public final HashType hashType;

    /**
     * Integer arguments are unboxed, so a null keySize or tagSize throws NullPointerException.
     */
    public HmacParameters(Integer keySize, Integer tagSize, HmacVariant variant, HashType hashType) {
        this.keySize = keySize;
        this.tagSize = tagSize;
        this.variant = variant;
        this.hashType = hashType;
    }
}
