/*
 * Tests the app-key handling of secure storage in three parts: sealing and opening data under an
 * app key kept in a shared-preferences file chosen by the options, the callback that finishes or
 * fails a pending request after an algorithm migration, and the move of a biometric app key
 * between a plain file and a namespaced one. StorageCallback outcomes go into the shared list
 * told, as the string "success" or as the exception itself, so each test can check their order.
 */
package storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.securestorage.DartEventSender;
import ciphers.CipherAlgorithm;
import com.draralor.mochi_app.MainActivityTest.Recorder;
import serialization.Request;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * The name of the preferences entry that holds the app key, as the later contains() checks
     * show.
     */
    static final String KEY = "BVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";
    final Context context = RuntimeEnvironment.getApplication();
    final List<Object> told = new ArrayList<>();
    final StorageCallback callback = new StorageCallback() {
        public void onSuccess(Object result) {
            told.add("success");
        }

        public void onError(Exception e) {
            told.add(e);
        }
    };

    Cipher keyCipher(StorageOptions options) throws GeneralSecurityException {
        return CipherAlgorithm.AES_GCM_NoPadding.factory.create(context, options).getCipher(context);
    }

    /**
     * Builds a new instance on every call, so each step reads the app key from storage as a
     * separate run would, not from an earlier instance.
     */
    DartEventSender open(StorageOptions options) throws Exception {
        return new DartEventSender(context, keyCipher(options), options);
    }

    @Test
    public void appKeyIsCreatedLoadedAndForgotten() throws Exception {
        // A name "s" with namespace "n" gives the file "s_n", which the checks below read.
        StorageOptions options = new StorageOptions(Map.of("sharedPreferencesName", "s", "storageNamespace", "n"));
        byte[] sealed = open(options).encrypt("hi".getBytes());
        // Output is the plaintext plus 28 bytes, the 12-byte GCM IV and 16-byte tag: "hi" is 2
        // bytes, so 2 + 16 + 12 = 30.
        assertEquals(2 + 16 + 12, sealed.length);
        assertArrayEquals("hi".getBytes(), open(options).decrypt(sealed));
        // Flipping one bit inside the sealed data makes GCM tag verification fail.
        sealed[20] ^= 1;
        assertThrows(AEADBadTagException.class, () -> open(options).decrypt(sealed));
        // Five bytes is shorter than the 28 bytes of overhead, and this fails with an index error,
        // not a crypto exception.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> open(options).decrypt(new byte[5]));
        // Restores the original bytes, so the failure at the next decrypt comes only from the
        // deleted key.
        sealed[20] ^= 1;
        open(options).deleteKey(context);
        assertFalse(context.getSharedPreferences("s_n", 0).contains(KEY));
        // With the old key gone, a new instance makes and saves a fresh app key, which cannot open
        // the old data. The next line shows the entry was written again.
        assertThrows(AEADBadTagException.class, () -> open(options).decrypt(sealed));
        assertEquals(true, context.getSharedPreferences("s_n", 0).contains(KEY));
        // Without a key cipher, the location's own protects the app key.
        StorageOptions other = new StorageOptions(Map.of("sharedPreferencesName", "t"));
        byte[] kept = new DartEventSender(context, null, other).encrypt("ok".getBytes());
        assertArrayEquals("ok".getBytes(), new DartEventSender(context, null, other).decrypt(kept));
        // The key cipher built for the same options opens what the null-cipher instances sealed,
        // so both paths reach the same app key.
        assertArrayEquals("ok".getBytes(), open(other).decrypt(kept));
    }

    @Test
    public void migrationRunsThePendingRequestOrFails() {
        Recorder recorder = new Recorder();
        Request request = new Request("read", null, 20, false);
        // The reply is the boolean from List.add, always true here, which is why the recorder
        // later sees "success true".
        request.handler = (call, result) -> result.success(told.add(call.method));
        request.result = recorder;
        StorageOptions plain = new StorageOptions(Map.of("sharedPreferencesName", "m"));
        SecureStorage storage = new SecureStorage(context, plain);
        // The migration callback's onSuccess re-runs the pending request first ("read"), then
        // reports "success".
        new DartEventSender(storage, request, callback, "RSA", 11).onSuccess(null);
        assertEquals(List.of("read", "success"), told);

        told.clear();
        Exception cause = new Exception("bad");
        // Without resetOnError, the cause is wrapped in an exception naming the algorithm. The
        // request is not run again, so told holds only that exception.
        new DartEventSender(storage, request, callback, "RSA", 11).onError(cause);
        Exception e = (Exception) told.get(0);
        assertEquals("Migration failed after algorithm change (RSA). Enable resetOnError=true or call deleteAll().",
                e.getMessage());
        assertSame(cause, e.getCause());
        assertEquals(1, told.size());

        told.clear();
        // Writes an entry so the reset can be seen to wipe file "m".
        context.getSharedPreferences("m", 0).edit().putString("a", "b").apply();
        storage = new SecureStorage(context, new StorageOptions(Map.of("sharedPreferencesName", "m", "resetOnError", "true")));
        // With resetOnError, storage is cleared and success is reported before the request runs:
        // "success" then "read", the reverse of onSuccess.
        new DartEventSender(storage, request, callback, "RSA", 11).onError(cause);
        assertEquals(List.of("success", "read"), told);
        // One true reply from the onSuccess run and one from the reset run.
        assertEquals(List.of("success true", "success true"), recorder.replies);
        assertFalse(context.getSharedPreferences("m", 0).contains("a"));
    }

    /** Mode 10: the old location is the current options with the namespace toggled. */
    void relocate(StorageOptions from, StorageOptions to) throws GeneralSecurityException {
        // Builds the cipher for the source location, while storage opens on the target.
        // authenticate hands that cipher to a mode-10 sender, which reports through callback.
        Cipher old = keyCipher(from);
        SecureStorage storage = new SecureStorage(context, to);
        storage.authenticate(old, new DartEventSender(storage, to, old, callback, 10));
    }

    @Test
    public void biometricAppKeyMovesBetweenPlainAndNamespacedLocations() throws Exception {
        StorageOptions plain = new StorageOptions(Map.of("sharedPreferencesName", "r"));
        StorageOptions spaced = new StorageOptions(Map.of("sharedPreferencesName", "r", "storageNamespace", "default"));
        byte[] sealed = open(plain).encrypt("x".getBytes());
        relocate(plain, spaced);
        // The key has left "r", and "r_default" still opens the old data, so the key was moved,
        // not regenerated.
        assertFalse(context.getSharedPreferences("r", 0).contains(KEY));
        assertArrayEquals("x".getBytes(), open(spaced).decrypt(sealed));
        relocate(spaced, plain);
        assertFalse(context.getSharedPreferences("r_default", 0).contains(KEY));
        assertArrayEquals("x".getBytes(), open(plain).decrypt(sealed));
        assertEquals(List.of("success", "success"), told);

        // The key now sits in "r", so moving from "r_default" finds nothing and reports an error
        // as told's third entry.
        relocate(spaced, plain);
        assertEquals("No biometric app key found to recover", ((Exception) told.get(2)).getMessage());
        Exception denied = new Exception("denied");
        // With null storage and cipher, onError passes the same exception object straight to the
        // callback.
        new DartEventSender(null, plain, null, callback, 10).onError(denied);
        assertSame(denied, told.get(3));
    }
}
