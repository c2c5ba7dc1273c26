/*
 * Packs several unrelated roles into one class whose four Object fields change meaning with mode,
 * so every method casts them to what its role expects. Mode 12 wraps an AES app key in shared
 * preferences and encrypts with AES-GCM; mode 0 collects a channel call's result for ChannelCall;
 * mode 10 and the default mode drive storage callbacks for biometric key relocation and data
 * migration. Mode 9 talks to a message channel, mode 6 keeps parser maps, and the builder and
 * setter methods assemble AEAD, AES-CTR-HMAC and HMAC parameters or keys from the fields. A method
 * called on an instance of another role hits a ClassCastException or a null.
 */
package app.securestorage;

import aead.AeadParameters;
import aead.AeadVariant;
import aead.AesCtrHmacAeadKey;
import aead.AesCtrHmacAeadParameters;
import aead.NonceAeadParameters;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;


import channel.BinaryMessenger;
import channel.MethodCallHandler;
import channel.MethodCodec;
import channel.MethodResult;
import channel.ReplyAdapter;
import channel.StandardMethodCodec;

import ciphers.CipherAlgorithm;
import ciphers.StorageCipher;

import enums.EnumOrdinals;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import keys.QueryHandler;
import keys.SecretBytes;

import mac.HashType;
import mac.HmacParameters;
import mac.HmacVariant;

import app.overlay.AppInstallHelper;

import serialization.KeyParser;
import serialization.KeyRecord;
import serialization.OutputPrefix;
import serialization.ParametersParser;
import serialization.ParserIndex;
import serialization.ParserRegistry;
import serialization.Request;

import storage.CipherCallback;
import storage.ResultUtil;
import storage.SecureStorage;
import storage.StorageCallback;
import storage.StorageOptions;

import runtime.CheckReporter;

import util.Bytes;

/**
 * Многоцелевой класс: поле mode определяет, какую роль играет экземпляр
 * и что хранится в полях state, secureRandom, prefsName и secretKey.
 */
public final class DartEventSender implements OperationResult, StorageCallback, StorageCipher {
    /**
     * Set by each constructor (12, 9, 6, 8, or whatever the caller passes) and read by the switch
     * in onSuccess, onError, setKeySize and setDefaultTagSize.
     */
    public int mode;
    /**
     * In the cipher role these four hold the Cipher, the SecureRandom, the preferences name and
     * the SecretKeySpec.
     */
    public Object state;
    public Object secureRandom;
    public Object prefsName;
    public Object secretKey;

    /**
     * Loads the app key from one fixed preferences entry, or creates it. A passed cipher must
     * already be initialised: for decryption when the entry exists, for encryption when it does
     * not. Without one, the location's own key cipher is used.
     */
    public DartEventSender(Context context, Cipher cipher, StorageOptions options) throws NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, GeneralSecurityException {
        this.mode = 12;
        String preferencesName = options.getPreferencesName();
        this.prefsName = preferencesName;
        // This one generator supplies both the new key below and every IV that encrypt draws
        // later.
        SecureRandom random = new SecureRandom();
        this.secureRandom = random;
        // Without a passed cipher one is built from the AES_GCM_NoPadding factory for these
        // options on every construction.
        if (cipher == null) {
            cipher = CipherAlgorithm.AES_GCM_NoPadding.factory.create(context, options).getCipher(context);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // A missing entry gives null and selects the branch that creates a new key.
        String string = sharedPreferences.getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null);
        SecretKeySpec secretKeySpec;
        if (string != null) {
            // сохранённый ключ хранится зашифрованным переданным шифром
            secretKeySpec = new SecretKeySpec(cipher.doFinal(Base64.decode(string, Base64.DEFAULT)), "AES");
        } else {
            // 32 random bytes give an AES-256 key.
            byte[] keyBytes = new byte[32];
            random.nextBytes(keyBytes);
            secretKeySpec = new SecretKeySpec(keyBytes, "AES");
            // Only the wrapped form is stored; the raw bytes live just in secretKeySpec.
            byte[] encryptedKey = cipher.doFinal(keyBytes);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", Base64.encodeToString(encryptedKey, Base64.DEFAULT));
            // apply writes in the background, but the key is usable by this instance at once.
            editor.apply();
        }
        this.secretKey = secretKeySpec;
        // One Cipher object is reinitialised by every encrypt and decrypt call, so those calls
        // share its state.
        this.state = Cipher.getInstance("AES/GCM/NoPadding");
    }

    @Override
    public void setError(Object details, String message) {
        // These three fields are what ChannelCall.addErrorResponse reads as code, message and
        // data.
        this.prefsName = "sqlite_error";
        this.secretKey = message;
        this.secureRandom = details;
    }

    @Override
    public void setState(Object value) {
        // Read by ChannelCall.addSuccessResponse as the call's result.
        this.state = value;
    }

    /** Результат: 12 байт IV, затем шифротекст с тегом. */
    @Override
    public byte[] encrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // A fresh random 12-byte IV per call keeps GCM from reusing a nonce under the same key.
        byte[] iv = new byte[12];
        ((SecureRandom) this.secureRandom).nextBytes(iv);
        // doFinal appends the 128-bit tag, so output is input plus 28 bytes: a 5-byte input gives
        // 21 encrypted bytes and a 33-byte result.
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        Cipher cipher = (Cipher) this.state;
        cipher.init(Cipher.ENCRYPT_MODE, (SecretKeySpec) this.secretKey, spec);
        byte[] encrypted = cipher.doFinal(input);
        byte[] output = new byte[encrypted.length + 12];
        System.arraycopy(iv, 0, output, 0, 12);
        System.arraycopy(encrypted, 0, output, 12, encrypted.length);
        return output;
    }

    @Override
    public void deleteKey(Context context) {
        // Only the stored wrapped key is removed; this instance keeps its in-memory key and can
        // still encrypt and decrypt.
        context.getSharedPreferences((String) this.prefsName, Context.MODE_PRIVATE).edit()
                .remove("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply();
    }

    @Override
    public byte[] decrypt(byte[] input) throws InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // Expects encrypt's layout; input shorter than 12 bytes makes arraycopy throw.
        byte[] iv = new byte[12];
        System.arraycopy(input, 0, iv, 0, 12);
        // A 33-byte input leaves 21 bytes of ciphertext with tag, which decrypt to 5 bytes.
        int length = input.length - 12;
        byte[] encrypted = new byte[length];
        System.arraycopy(input, 12, encrypted, 0, length);
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        Cipher cipher = (Cipher) this.state;
        cipher.init(Cipher.DECRYPT_MODE, (SecretKeySpec) this.secretKey, spec);
        // A wrong key, IV or altered data fails the tag check and doFinal throws a
        // BadPaddingException subtype.
        return cipher.doFinal(encrypted);
    }

    /**
     * The text comes from prefsName, fragment attributes from state, a link from secureRandom and
     * a whole-text locale tag from secretKey. Null text returns null. Fragment spans are set first
     * and whole-text spans after them. Fragment offsets start and end must lie inside the text or
     * setSpan throws IndexOutOfBoundsException.
     */
    public SpannableString buildSpannable() {
        if ((String) this.prefsName == null) {
            return null;
        }
        SpannableString spannable = new SpannableString((String) this.prefsName);
        List attributes = (List) this.state;
        if (attributes != null) {
            for (StringAttribute attribute : (List<StringAttribute>) attributes) {
                // 0 — произношение по буквам, 1 — язык фрагмента
                int type = EnumOrdinals.ordinal(attribute.type);
                if (type != 0) {
                    if (type != 1) {
                        // Types other than 0 and 1 add no span.
                        continue;
                    }
                    // A type 1 attribute must be a LocaleStringAttribute or the cast throws.
                    Locale locale = Locale.forLanguageTag(((LocaleStringAttribute) attribute).locale);
                    spannable.setSpan(new LocaleSpan(locale), attribute.start, attribute.end, 0);
                    continue;
                }
                spannable.setSpan(new TtsSpan.Builder<>("android.type.verbatim").build(), attribute.start, attribute.end, 0);
            }
        }
        String url = (String) this.secureRandom;
        if (url != null && !url.isEmpty()) {
            // An empty link string counts as no link; the span covers the whole text.
            spannable.setSpan(new URLSpan((String) this.secureRandom), 0, ((String) this.prefsName).length(), 0);
        }
        String localeTag = (String) this.secretKey;
        if (localeTag != null && !localeTag.isEmpty()) {
            Locale locale = Locale.forLanguageTag((String) this.secretKey);
            spannable.setSpan(new LocaleSpan(locale), 0, ((String) this.prefsName).length(), 0);
        }
        return spannable;
    }

    /**
     * Parameters come from state, the AES key from secureRandom, the HMAC key from prefsName and
     * an optional Integer id from secretKey. Each failed check calls CheckReporter.fail and returns
     * null.
     */
    public AesCtrHmacAeadKey buildKey() {
        AesCtrHmacAeadParameters parameters = (AesCtrHmacAeadParameters) this.state;
        if (parameters != null) {
            SecretBytes aesKey = (SecretBytes) this.secureRandom;
            if (aesKey != null) {
                SecretBytes hmacKey = (SecretBytes) this.prefsName;
                if (hmacKey != null) {
                    // Sizes are compared in bytes against the parameters, so a 16-byte AES size
                    // rejects a 32-byte key.
                    if (parameters.aesKeySize == aesKey.bytes.array.length) {
                        if (parameters.hmacKeySize == hmacKey.bytes.array.length) {
                            // Presence of the id must match the parameters: required means
                            // non-null, not required means null.
                            if (parameters.hasIdRequirement() && (Integer) this.secretKey == null) {
                                CheckReporter.fail("Cannot create key without ID requirement with parameters with ID requirement");
                                return null;
                            }
                            if (!((AesCtrHmacAeadParameters) this.state).hasIdRequirement() && (Integer) this.secretKey != null) {
                                CheckReporter.fail("Cannot create key with ID requirement with parameters without ID requirement");
                                return null;
                            }
                            AeadVariant variant = ((AesCtrHmacAeadParameters) this.state).variant;
                            Bytes outputPrefix;
                            // NO_PREFIX uses an empty prefix, ID_PREFIX and LEGACY_ID_PREFIX
                            // derive one from the id, and any other variant is reported.
                            if (variant == AeadVariant.NO_PREFIX) {
                                outputPrefix = OutputPrefix.EMPTY;
                            } else if (variant == AeadVariant.ID_PREFIX) {
                                outputPrefix = OutputPrefix.forId((Integer) this.secretKey);
                            } else {
                                if (variant != AeadVariant.LEGACY_ID_PREFIX) {
                                    CheckReporter.fail(((AesCtrHmacAeadParameters) this.state).variant, "Unknown AesCtrHmacAeadParameters.Variant: ");
                                    return null;
                                }
                                outputPrefix = OutputPrefix.forLegacyId((Integer) this.secretKey);
                            }
                            return new AesCtrHmacAeadKey((AesCtrHmacAeadParameters) this.state, (SecretBytes) this.secureRandom,
                                    (SecretBytes) this.prefsName, outputPrefix, (Integer) this.secretKey);
                        }
                        CheckReporter.fail("HMAC key size mismatch");
                        return null;
                    }
                    CheckReporter.fail("AES key size mismatch");
                    return null;
                }
            }
            // Reached when the AES key or the HMAC key is null.
            CheckReporter.fail("Cannot build without key material");
        } else {
            CheckReporter.fail("Cannot build without parameters");
        }
        return null;
    }

    /**
     * Reads key size from state, IV size from secureRandom, variant from secretKey and tag size
     * from prefsName, checking them in that order so the first unset one is reported.
     */
    public AeadParameters buildAeadParameters() {
        Integer keySize = (Integer) this.state;
        if (keySize != null) {
            if ((Integer) this.secureRandom != null) {
                if ((AeadVariant) this.secretKey != null) {
                    if ((Integer) this.prefsName != null) {
                        return new AeadParameters(keySize, (Integer) this.secureRandom, (Integer) this.prefsName,
                                (AeadVariant) this.secretKey);
                    }
                    CheckReporter.fail("Tag size is not set");
                } else {
                    CheckReporter.fail("Variant is not set");
                }
            } else {
                CheckReporter.fail("IV size is not set");
            }
        } else {
            CheckReporter.fail("Key size is not set");
        }
        return null;
    }

    /**
     * Same fields as buildAeadParameters, but checks variant before IV size, so with both unset
     * the variant is reported.
     */
    public NonceAeadParameters buildNonceAeadParameters() {
        Integer keySize = (Integer) this.state;
        if (keySize != null) {
            if ((AeadVariant) this.secretKey != null) {
                if ((Integer) this.secureRandom != null) {
                    if ((Integer) this.prefsName != null) {
                        return new NonceAeadParameters(keySize, (Integer) this.secureRandom, (Integer) this.prefsName,
                                (AeadVariant) this.secretKey);
                    }
                    CheckReporter.fail("Tag size is not set");
                } else {
                    CheckReporter.fail("IV size is not set");
                }
            } else {
                CheckReporter.fail("Variant is not set");
            }
        } else {
            CheckReporter.fail("Key size is not set");
        }
        return null;
    }

    /**
     * Reads key size from state, tag size from secureRandom, hash type from prefsName and variant
     * from secretKey. Unset fields go through CheckReporter.fail, while out-of-range sizes throw.
     */
    public HmacParameters buildHmacParameters() throws GeneralSecurityException {
        Integer keySize = (Integer) this.state;
        if (keySize != null) {
            if ((Integer) this.secureRandom != null) {
                if ((HashType) this.prefsName != null) {
                    if ((HmacVariant) this.secretKey != null) {
                        // Key sizes below 16 bytes throw; 16 passes.
                        if (keySize.intValue() < 16) {
                            throw new InvalidAlgorithmParameterException(String.format("Invalid key size in bytes %d; must be at least 16 bytes",
                                    (Integer) this.state));
                        }
                        Integer tagSize = (Integer) this.secureRandom;
                        int tagBytes = tagSize;
                        HashType hashType = (HashType) this.prefsName;
                        // Tags run from 10 bytes up to the hash's output length: 20 for SHA1, 28
                        // for SHA224, 32 for SHA256, 48 for SHA384, 64 for SHA512. SHA256 with a
                        // 33-byte tag throws, with 32 it passes.
                        if (tagBytes < 10) {
                            throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; must be at least 10 bytes",
                                    tagSize));
                        }
                        if (hashType == HashType.SHA1) {
                            if (tagBytes > 20) {
                                throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1",
                                        tagSize));
                            }
                        } else if (hashType == HashType.SHA224) {
                            if (tagBytes > 28) {
                                throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224",
                                        tagSize));
                            }
                        } else if (hashType == HashType.SHA256) {
                            if (tagBytes > 32) {
                                throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256",
                                        tagSize));
                            }
                        } else if (hashType == HashType.SHA384) {
                            if (tagBytes > 48) {
                                throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384",
                                        tagSize));
                            }
                        } else {
                            // A hash type outside the five handled ones is reported and gives null
                            // instead of throwing.
                            if (hashType != HashType.SHA512) {
                                CheckReporter.fail("unknown hash type; must be SHA256, SHA384 or SHA512");
                                return null;
                            }
                            if (tagBytes > 64) {
                                throw new GeneralSecurityException(String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512",
                                        tagSize));
                            }
                        }
                        return new HmacParameters((Integer) this.state, (Integer) this.secureRandom, (HmacVariant) this.secretKey,
                                (HashType) this.prefsName);
                    }
                    CheckReporter.fail("variant is not set");
                    return null;
                }
                CheckReporter.fail("hash type is not set");
                return null;
            }
            CheckReporter.fail("tag size is not set");
            return null;
        }
        CheckReporter.fail("key size is not set");
        return null;
    }

    public File getNativeLibraryFile(Context context) {
        // mapLibraryName gives the platform file name, such as "libflutter.so" on Android, and
        // getDir creates the "lib" directory if absent.
        String libraryName = System.mapLibraryName("flutter");
        return new File(context.getDir("lib", 0), libraryName);
    }

    @Override
    public void onSuccess(Object result) {
        // Mode 10 continues a biometric app key relocation; every other mode ends a data
        // migration.
        switch (this.mode) {
            case 10:
                {
                    // перенос ключа приложения, защищённого биометрией, на новое место
                    StorageCallback callback = (StorageCallback) this.prefsName;
                    // prefsName holds the caller's callback, state the current options, secretKey
                    // the storage and secureRandom a cipher for the old location.
                    ResultUtil.checkResult(result);
                    StorageOptions options = (StorageOptions) this.state;
                    SecureStorage storage = (SecureStorage) this.secretKey;
                    try {
                        Context context = storage.context;
                        Cipher oldCipher = (Cipher) this.secureRandom;
                        HashMap optionsMap = options.options;
                        String namespace = options.getStorageNamespace();
                        StorageOptions oldOptions;
                        // The old location toggles the namespace: with a namespace the old options
                        // drop it, without one they add getStorageNamespace's value.
                        if (options.hasStorageNamespace()) {
                            HashMap map = new HashMap<>(optionsMap);
                            map.remove("storageNamespace");
                            oldOptions = new StorageOptions(map);
                        } else {
                            HashMap map = new HashMap<>(optionsMap);
                            map.put("storageNamespace", namespace);
                            oldOptions = new StorageOptions(map);
                        }
                        String string = context.getSharedPreferences(oldOptions.getPreferencesName(), Context.MODE_PRIVATE)
                                .getString("BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK", null);
                        if (string == null) {
                            throw new Exception("No biometric app key found to recover");
                        }
                        // The old cipher must already be initialised to unwrap this entry.
                        byte[] appKey = oldCipher.doFinal(Base64.decode(string, Base64.DEFAULT));
                        Cipher cipher = CipherAlgorithm.AES_GCM_NoPadding.factory.create(context, options).getCipher(context);
                        // Control passes to the storage's authentication with a fresh cipher for
                        // the current options; the CipherCallback gets the unwrapped key and the
                        // caller's callback.
                        storage.authenticate(cipher, new CipherCallback(this, options, cipher, appKey, callback, 1));
                    } catch (Exception e) {
                        Log.e("FlutterSecureStorage", "Failed to decrypt biometric app key during relocation", e);
                        callback.onError(e);
                    }
                    return;
                }
            default:
                {
                    Log.i("FlutterSecureStorage", "Data migration completed successfully!");
                    // The pending request in state runs before the callback in secureRandom hears
                    // of success.
                    SecureStorage.executeRequest((Request) this.state);
                    ((StorageCallback) this.secureRandom).onSuccess(null);
                    return;
                }
        }
    }

    @Override
    public void onError(Exception e) {
        switch (this.mode) {
            case 10:
                {
                    Log.e("FlutterSecureStorage",
                            "Authentication failed while relocating biometric app key (old location)", e);
                    ((StorageCallback) this.prefsName).onError(e);
                    return;
                }
            default:
                {
                    StorageCallback callback = (StorageCallback) this.secureRandom;
                    Request request = (Request) this.state;
                    Log.e("FlutterSecureStorage", "Data migration failed: " + e.getMessage(), e);
                    SecureStorage storage = (SecureStorage) this.secretKey;
                    // With resetOnError the data is wiped and the pending request still runs;
                    // otherwise the request is dropped and the callback gets an error wrapping the
                    // cause.
                    if (storage.config.resetOnError) {
                        Log.w("FlutterSecureStorage", "resetOnError is enabled. Deleting all data as fallback...");
                        storage.emergencyReset(request, callback);
                        SecureStorage.executeRequest(request);
                    } else {
                        Log.e("FlutterSecureStorage",
                                "Set resetOnError=true to automatically delete data after migration failure.");
                        // The text in prefsName is placed inside the message.
                        String message = "Migration failed after algorithm change (" + (String) this.prefsName
                                + "). Enable resetOnError=true or call deleteAll().";
                        callback.onError(new Exception(message, e));
                    }
                    return;
                }
        }
    }

    /**
     * Mode 9: the codec encodes the call and the messenger sends it on the channel named by
     * prefsName; a null callback sends no reply handler.
     */
    public void invokeMethod(String method, Object arguments, MethodResult callback) {
        ((BinaryMessenger) this.state).send((String) this.prefsName,
                ((MethodCodec) this.secureRandom).encodeMethodCall(new Request(method, arguments, 20, false)),
                callback == null ? null : new ReplyAdapter(this, callback, 1));
    }

    public void log(String format, Object... args) {
        // Locale.US keeps number formatting independent of the device locale; the message is built
        // even when nothing is logged.
        String message = String.format(Locale.US, format, args);
        // Messages reach FlutterJNI.log only when secretKey is non-null.
        if ((CheckReporter) this.secretKey != null) {
            FlutterJNI.log(message);
        }
    }

    /**
     * Mode 6: key parsers are kept in secureRandom, indexed by class and typeId. Registering an
     * equal parser, checked in both directions, does nothing. A non-equal one goes to CheckReporter.fail,
     * and the first registration stays.
     */
    public void registerKeyParser(KeyParser parser) throws GeneralSecurityException {
        ParserIndex index = new ParserIndex(KeyRecord.class, parser.typeId);
        HashMap keyParsers = (HashMap) this.secureRandom;
        if (keyParsers.containsKey(index)) {
            KeyParser existing = (KeyParser) keyParsers.get(index);
            if (existing.equals(parser) && parser.equals(existing)) {
                return;
            }
            CheckReporter.fail(index, "Attempt to register non-equal parser for already existing object of type: ");
            return;
        }
        keyParsers.put(index, parser);
    }

    /**
     * Follows registerKeyParser's rules, but keeps parsers in secretKey and indexes them with
     * Request.class.
     */
    public void registerParametersParser(ParametersParser parser) throws GeneralSecurityException {
        ParserIndex index = new ParserIndex(Request.class, parser.typeId);
        HashMap parametersParsers = (HashMap) this.secretKey;
        if (parametersParsers.containsKey(index)) {
            ParametersParser existing = (ParametersParser) parametersParsers.get(index);
            if (existing.equals(parser) && parser.equals(existing)) {
                return;
            }
            CheckReporter.fail(index, "Attempt to register non-equal parser for already existing object of type: ");
            return;
        }
        parametersParsers.put(index, parser);
    }

    public void setDefaultIvSize() {
        // Sets the same 12 bytes setIvSize accepts, without its check.
        this.secureRandom = 12;
    }

    public void setIvSize(int ivSize) throws GeneralSecurityException {
        // 12 and 16 pass; 8 throws.
        if (ivSize != 12 && ivSize != 16) {
            throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes",
                    Integer.valueOf(ivSize)));
        }
        this.secureRandom = ivSize;
    }

    public void setKeySize(int keySize) throws InvalidAlgorithmParameterException {
        // Both branches apply the same rule: 16, 24 or 32 bytes, stored boxed in state where the
        // build methods read key size.
        switch (this.mode) {
            case 3:
                if (keySize != 16 && keySize != 24 && keySize != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                            Integer.valueOf(keySize)));
                }
                this.state = keySize;
                return;
            default:
                if (keySize != 16 && keySize != 24 && keySize != 32) {
                    throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                            Integer.valueOf(keySize)));
                }
                this.state = keySize;
                return;
        }
    }

    /**
     * Mode 9: registers the handler for the channel named by prefsName, on the task queue in
     * secretKey when one is set.
     */
    public void invokeCallback(MethodCallHandler handler) {
        String name = (String) this.prefsName;
        AppInstallHelper taskQueue = (AppInstallHelper) this.secretKey;
        BinaryMessenger messenger = (BinaryMessenger) this.state;
        if (taskQueue != null) {
            // A null handler is passed as null instead of being wrapped.
            messenger.setMessageHandlerOnQueue(name, handler != null ? new Request(this, handler, 21) : null, taskQueue);
            return;
        }
        messenger.setMessageHandler(name, handler != null ? new Request(this, handler, 21) : null);
    }

    public void setDefaultTagSize() {
        switch (this.mode) {
            case 3:
                // Both branches put 16 into prefsName, the slot the AEAD builders read as tag
                // size.
                this.prefsName = 16;
                return;
            default:
                this.prefsName = 16;
                return;
        }
    }

    /**
     * The storage is kept in secretKey; the onSuccess and onError branches cast it back from
     * there.
     */
    public DartEventSender(SecureStorage storage, Object state, Object secureRandom, Object prefsName, int mode) {
        this.mode = mode;
        this.state = state;
        this.secureRandom = secureRandom;
        this.prefsName = prefsName;
        this.secretKey = storage;
    }

    /**
     * The flag is ignored and all four fields start null; ChannelCall builds its result this way
     * with mode 0.
     */
    public DartEventSender(int mode, boolean marker) {
        this.mode = mode;
    }

    public DartEventSender(int mode) {
        this.mode = mode;
        switch (mode) {
            case 6:
                // Mode 6: four empty maps in the slot order the registry constructor uses: key
                // serializers, key parsers, parameters serializers, parameters parsers.
                this.state = new HashMap<>();
                this.secureRandom = new HashMap<>();
                this.prefsName = new HashMap<>();
                this.secretKey = new HashMap<>();
                return;
            default:
                {
                    AppInstallHelper second = new AppInstallHelper(2);
                    AppInstallHelper third = new AppInstallHelper(1);
                    this.state = new HashSet<>();
                    this.secureRandom = second;
                    this.prefsName = third;
                    return;
                }
        }
    }

    public DartEventSender(BinaryMessenger messenger, String name) {
        // Uses the standard codec and no task queue, so invokeCallback falls back to
        // setMessageHandler.
        this(messenger, name, StandardMethodCodec.INSTANCE, null);
    }

    public DartEventSender(ParserRegistry registry) {
        this.mode = 6;
        // Each map is copied, so registering parsers here does not change the registry's own maps.
        this.state = new HashMap<>(registry.keySerializers);
        this.secureRandom = new HashMap<>(registry.keyParsers);
        this.prefsName = new HashMap<>(registry.parametersSerializers);
        this.secretKey = new HashMap<>(registry.parametersParsers);
    }

    public DartEventSender(BinaryMessenger messenger, String name, MethodCodec codec, AppInstallHelper taskQueue) {
        this.mode = 9;
        this.state = messenger;
        this.prefsName = name;
        this.secureRandom = codec;
        this.secretKey = taskQueue;
    }

    public DartEventSender(String text, String[] values, String label, QueryHandler handler) {
        this.mode = 8;
        // Mode 8 keeps the text in prefsName, the values in state, the label in secretKey and the
        // handler in secureRandom.
        this.prefsName = text;
        this.state = values;
        this.secretKey = label;
        this.secureRandom = handler;
    }
}
