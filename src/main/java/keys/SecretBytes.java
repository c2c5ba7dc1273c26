/*
 * Wraps a Bytes value as secret key material in one final field.
 */
package keys;

import util.Bytes;

/** Secret key material. */
public final class SecretBytes {
    public final Bytes bytes;

    public SecretBytes(Bytes bytes) {
        this.bytes = bytes;
    }
}
