package p0;

import java.security.GeneralSecurityException;

/** An encrypter of a content type with a key; the caller hands one in. */
public interface a0_2 {
    Object a(Object contentType, Object key) throws GeneralSecurityException;
}
