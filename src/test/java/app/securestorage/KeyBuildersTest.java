/*
 * Exercises DartEventSender as a set of builders whose four generic fields (state, secureRandom,
 * prefsName, secretKey) hold different inputs per builder: parameters, key material, sizes, a
 * hash, a variant, an ID or parser maps. Each build method checks its inputs in a fixed order and,
 * at the first failure, logs a message under the Checks tag and returns null, which reported()
 * reads back; some size setters and the HMAC builder throw instead. Further tests cover parser
 * registration on a copied registry, creation of JCA engine objects by code, and encryption
 * through PetMethodHandler.
 */
package app.securestorage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import aead.AeadParameters;
import aead.AeadVariant;
import aead.AesCtrHmacAeadParameters;
import app.overlay.AppInstallHelper;
import app.overlay.PetMethodHandler;
import crypto.Encrypter;
import crypto.KeySource;
import keys.SecretBytes;
import mac.HashType;
import mac.HmacParameters;
import mac.HmacVariant;
import serialization.KeyParser;
import serialization.KeyRecord;
import serialization.ParametersParser;
import serialization.ParserIndex;
import serialization.ParserRegistry;
import serialization.Request;
import util.Bytes;

@RunWith(RobolectricTestRunner.class)
public class KeyBuildersTest {
    /**
     * JUnit makes a new test-class instance per test, so this builder's fields never carry over
     * between tests.
     */
    final DartEventSender b = new DartEventSender(0, false);

    /**
     * Last message logged under Checks; fails with an index error if nothing has been logged.
     */
    static String reported() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Checks");
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Key material of n bytes; the size checks below look only at its length.
     */
    static SecretBytes bytes(int n) {
        return new SecretBytes(new Bytes(new byte[n]));
    }

    /**
     * Sets parameters for a 16-byte AES key and a 32-byte HMAC key with the given variant and ID,
     * then returns the built key's output prefix, or null when the build fails.
     */
    byte[] prefix(AeadVariant variant, Integer id) {
        b.state = new AesCtrHmacAeadParameters(16, 32, variant);
        b.secretKey = id;
        return b.buildKey() == null ? null : b.buildKey().outputPrefix.array;
    }

    @Test
    public void buildKeyChecksMaterialAndIdThenPrefixes() {
        // Checks run in order: parameters, key material, AES key size, HMAC key size, then the ID
        // requirement, each reported when first hit.
        assertNull(b.buildKey());
        assertEquals("Cannot build without parameters", reported());
        b.state = new AesCtrHmacAeadParameters(16, 32, AeadVariant.NO_PREFIX);
        assertNull(b.buildKey());
        assertEquals("Cannot build without key material", reported());
        // secureRandom holds the AES key and prefsName the HMAC key; 32 bytes for AES fails the 16
        // the parameters ask for.
        b.secureRandom = bytes(32);
        b.prefsName = bytes(32);
        assertNull(b.buildKey());
        assertEquals("AES key size mismatch", reported());
        b.secureRandom = bytes(16);
        b.prefsName = bytes(16);
        assertNull(b.buildKey());
        assertEquals("HMAC key size mismatch", reported());
        b.prefsName = bytes(32);
        assertNull(prefix(AeadVariant.ID_PREFIX, null));
        assertEquals("Cannot create key without ID requirement with parameters with ID requirement", reported());
        assertNull(prefix(AeadVariant.NO_PREFIX, 7));
        assertEquals("Cannot create key with ID requirement with parameters without ID requirement", reported());
        assertArrayEquals(new byte[0], prefix(AeadVariant.NO_PREFIX, null));
        // ID_PREFIX writes a marker 1 then the ID big-endian, so 0x01020304 gives 1,1,2,3,4;
        // LEGACY_ID_PREFIX uses marker 0, so 256 gives 0,0,0,1,0.
        assertArrayEquals(new byte[] {1, 1, 2, 3, 4}, prefix(AeadVariant.ID_PREFIX, 0x01020304));
        assertArrayEquals(new byte[] {0, 0, 0, 1, 0}, prefix(AeadVariant.LEGACY_ID_PREFIX, 256));
    }

    @Test
    public void aeadBuildersReportTheFirstUnsetField() throws Exception {
        // buildAeadParameters reports key size then IV size; buildNonceAeadParameters checks the
        // variant in secretKey and the tag size instead, not the IV.
        assertNull(b.buildAeadParameters());
        assertEquals("Key size is not set", reported());
        // A key size of 20 is rejected at once and 24 taken; likewise an IV size of 13 throws and
        // 16 is taken.
        assertThrows(InvalidAlgorithmParameterException.class, () -> b.setKeySize(20));
        b.setKeySize(24);
        assertNull(b.buildAeadParameters());
        assertEquals("IV size is not set", reported());
        assertNull(b.buildNonceAeadParameters());
        assertEquals("Variant is not set", reported());
        b.secretKey = AeadVariant.ID_PREFIX;
        assertThrows(GeneralSecurityException.class, () -> b.setIvSize(13));
        b.setIvSize(16);
        assertNull(b.buildNonceAeadParameters());
        assertEquals("Tag size is not set", reported());
        // The defaults set a 16-byte tag and overwrite the IV size with 12, as the next assertions
        // show.
        b.setDefaultTagSize();
        b.setDefaultIvSize();
        AeadParameters p = b.buildAeadParameters();
        assertEquals(List.of(24, 12, 16, AeadVariant.ID_PREFIX), List.of(p.keySize, p.ivSize, p.tagSize, p.variant));
        assertEquals(12, b.buildNonceAeadParameters().ivSize);
    }

    @Test
    public void hmacParametersLimitSizesPerHash() throws Exception {
        // For HMAC, state holds the key size, secureRandom the tag size, prefsName the hash type
        // and secretKey the variant.
        assertNull(b.buildHmacParameters());
        assertEquals("key size is not set", reported());
        b.state = 16;
        b.secureRandom = 10;
        b.prefsName = HashType.SHA256;
        assertNull(b.buildHmacParameters());
        assertEquals("variant is not set", reported());
        b.secretKey = HmacVariant.ID_PREFIX;
        assertEquals(10, b.buildHmacParameters().tagSize);
        // A tag of 9 throws rather than logging, while 10 passed above.
        b.secureRandom = 9;
        assertThrows(GeneralSecurityException.class, b::buildHmacParameters);
        // Largest tag size allowed per hash, indexed in the order HashType declares its constants;
        // one more throws.
        int[] most = {20, 28, 32, 48, 64};
        for (HashType hash : HashType.values()) {
            b.prefsName = hash;
            b.secureRandom = most[hash.ordinal()];
            HmacParameters p = b.buildHmacParameters();
            assertEquals(hash, p.hashType);
            b.secureRandom = most[hash.ordinal()] + 1;
            assertThrows(GeneralSecurityException.class, b::buildHmacParameters);
        }
        // A 15-byte key throws, while 16 passed in every build above.
        b.state = 15;
        assertThrows(InvalidAlgorithmParameterException.class, b::buildHmacParameters);
    }

    @Test
    public void parsersRegisterOnceOnACopyOfTheRegistry() throws Exception {
        ParserRegistry registry = new ParserRegistry();
        KeyParser keyParser = new KeyParser("k");
        registry.keyParsers.put(new ParserIndex(KeyRecord.class, "k"), keyParser);
        // Construction copies the registry's maps, key parsers into secureRandom and parameters
        // parsers into secretKey, so registrations never reach the original registry.
        DartEventSender r = new DartEventSender(registry);
        // Re-registering an equal parser is accepted quietly; a non-equal one under the same
        // index, here an anonymous subclass, is reported and the first one stays.
        r.registerKeyParser(new KeyParser("k"));
        r.registerKeyParser(new KeyParser("k") {});
        assertTrue(reported().startsWith("Attempt to register non-equal parser"));
        r.registerKeyParser(new KeyParser("l"));
        ParametersParser parametersParser = new ParametersParser("p");
        r.registerParametersParser(parametersParser);
        r.registerParametersParser(new ParametersParser("p") {});
        // Two key parsers remain, "k" and "l", and the parameters parser is indexed by
        // Request.class.
        assertSame(keyParser, ((java.util.Map) r.secureRandom).get(new ParserIndex(KeyRecord.class, "k")));
        assertEquals(2, ((java.util.Map) r.secureRandom).size());
        assertSame(parametersParser, ((java.util.Map) r.secretKey).get(new ParserIndex(Request.class, "p")));
        assertEquals(1, registry.keyParsers.size());
        assertTrue(registry.parametersParsers.isEmpty());
    }

    @Test
    public void cryptoInstancesAndEncrypt() throws Exception {
        String[] algorithms = {"AES/GCM/NoPadding", "DH", "RSA", "RSA", "HmacSHA256", "SHA-256", "SHA256withRSA"};
        Class<?>[] kinds = {Cipher.class, KeyAgreement.class, KeyFactory.class, KeyPairGenerator.class, Mac.class,
                MessageDigest.class, Signature.class};
        // Codes 19 to 25 each create one engine type for the named algorithm, here with the
        // provider left null.
        for (int i = 0; i < 7; i++) {
            assertTrue(kinds[i].isInstance(new AppInstallHelper(19 + i).createCryptoInstance(algorithms[i], null)));
        }
        // Code 23 also accepts an explicit provider.
        assertTrue(new AppInstallHelper(23).createCryptoInstance("HmacSHA1", Mac.getInstance("HmacSHA1").getProvider())
                instanceof Mac);
        // encrypt hands the supplied text and the key source's key to the encrypter, giving
        // "text:key".
        PetMethodHandler handler = new PetMethodHandler((Encrypter) (type, key) -> type + ":" + key, (KeySource) () -> "key");
        assertEquals("text:key", handler.encrypt(() -> "text"));
    }
}
