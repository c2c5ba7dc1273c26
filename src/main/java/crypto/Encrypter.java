package crypto;

import java.security.GeneralSecurityException;

/** An encrypter of a content type with a key; the caller hands one in. */
public interface Encrypter {
    /**
     * Arguments and result are untyped; the caller casts them.
     */
    Object encrypt(Object contentType, Object key) throws GeneralSecurityException;
}
