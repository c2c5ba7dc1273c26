package aead;

import keys.SecretBytes;
import util.Bytes;

/** An AES-CTR + HMAC AEAD key: its parameters, both key materials, output prefix and id. */
public final class AesCtrHmacAeadKey {
    public final AesCtrHmacAeadParameters parameters;
    public final SecretBytes aesKey;
    public final SecretBytes hmacKey;
    public final Bytes outputPrefix;
    /** Null when the parameters need no id. */
    public final Integer id;

    /**
     * Values are stored as given: nothing checks the key sizes against parameters or the id
     * against hasIdRequirement().
     */
    public AesCtrHmacAeadKey(AesCtrHmacAeadParameters parameters, SecretBytes aesKey, SecretBytes hmacKey,
            Bytes outputPrefix, Integer id) {
        this.parameters = parameters;
        this.aesKey = aesKey;
        this.hmacKey = hmacKey;
        this.outputPrefix = outputPrefix;
        this.id = id;
    }
}
