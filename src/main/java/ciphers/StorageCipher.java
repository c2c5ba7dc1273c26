package ciphers;

import android.content.Context;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/** Encrypts and decrypts stored values with a key it keeps. */
public interface StorageCipher {
    /**
     * Failures surface as the checked JCA exceptions, so callers must handle a bad key or corrupt
     * input.
     */
    byte[] encrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException;

    /**
     * Expects input that encrypt produced with the same key.
     */
    byte[] decrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException;

    /** Forgets the key. */
    void deleteKey(Context context);
}
