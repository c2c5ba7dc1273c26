package ciphers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import storage.StorageOptions;

/**
 * Ciphers that protect the app key. The Android keystore is not available here, so the key is a
 * plain AES-256 key, generated once and kept with its IV in a private preferences file of its own
 * (the options' preferences name + "_KeyCipher").
 */
public enum CipherAlgorithm {
    AES_GCM_NoPadding(new Factory());

    public final Factory factory;

    CipherAlgorithm(Factory factory) {
        this.factory = factory;
    }

    /** Makes the KeyCipher for a storage location. */
    public static final class Factory {
        public KeyCipher create(Context context, StorageOptions options) {
            return new KeyCipher(options.getPreferencesName());
        }
    }

    /** The AES/GCM key that protects the app key of one preferences file. */
    public static final class KeyCipher {
        /** The app key's entry, as DartEventSender stores it. */
        private static final String APP_KEY = "BVGhinzTuxvS8tUBjn2M8GDVmtnQcMTBoE5CzLEWgkL2bQDduRWITXxENBDrG";

        /** Preferences file that holds (or will hold) the app key. */
        public final String preferencesName;

        public KeyCipher(String preferencesName) {
            this.preferencesName = preferencesName;
        }

        /**
         * A cipher already initialised: for decryption with the stored IV when the app key entry
         * exists, otherwise for encryption with a fresh random 12-byte IV, which is stored. The
         * key is created on first use.
         */
        public Cipher getCipher(Context context) throws GeneralSecurityException {
            // The key and IV live in their own file, apart from the values they protect.
            SharedPreferences own = context.getSharedPreferences(preferencesName + "_KeyCipher", Context.MODE_PRIVATE);
            // The mode depends on whether the app key is already stored, not on what this file
            // holds.
            boolean hasAppKey = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).contains(APP_KEY);
            String storedKey = own.getString("key", null);
            String storedIv = own.getString("iv", null);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            if (hasAppKey) {
                // A stored app key cannot be read back without both its key and its IV, so this
                // fails instead of making new ones.
                if (storedKey == null || storedIv == null) {
                    throw new GeneralSecurityException("No key stored for the app key of " + preferencesName);
                }
                // GCM with a 128-bit tag; decryption fails if the stored IV is not the one used to
                // encrypt.
                cipher.init(Cipher.DECRYPT_MODE,
                        new SecretKeySpec(Base64.decode(storedKey, Base64.DEFAULT), "AES"),
                        new GCMParameterSpec(128, Base64.decode(storedIv, Base64.DEFAULT)));
                return cipher;
            }
            SecureRandom random = new SecureRandom();
            SharedPreferences.Editor editor = own.edit();
            byte[] key;
            // An existing key is kept, so only the IV changes when the app key is written again.
            if (storedKey != null) {
                key = Base64.decode(storedKey, Base64.DEFAULT);
            } else {
                // 32 random bytes give AES-256.
                key = new byte[32];
                random.nextBytes(key);
                editor.putString("key", Base64.encodeToString(key, Base64.DEFAULT));
            }
            // A fresh 12-byte IV for every encryption; it overwrites the stored IV, so only the
            // latest encryption can be decrypted.
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            editor.putString("iv", Base64.encodeToString(iv, Base64.DEFAULT));
            // apply() writes to disk later, but the in-memory preferences change at once, so a
            // later getCipher in this process sees the new key and IV.
            editor.apply();
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher;
        }
    }
}
