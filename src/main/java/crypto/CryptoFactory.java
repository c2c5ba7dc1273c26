package crypto;

import java.security.GeneralSecurityException;
import java.security.Provider;

/** Makes a JCA engine instance for an algorithm, from a provider or the default lookup. */
public interface CryptoFactory {
    /**
     * Failures, such as an unknown algorithm, surface as GeneralSecurityException.
     */
    Object createCryptoInstance(String algorithm, Provider provider) throws GeneralSecurityException;
}
