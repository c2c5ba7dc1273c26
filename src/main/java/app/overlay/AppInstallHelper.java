/*
 * Provides one class whose instances pick their behaviour from the variant number fixed at
 * construction, so the same type serves as Flutter method-channel handler, install-result logger,
 * logger lookup and crypto-object factory. Its static helpers work on the installed package.
 * getApkPaths lists the base APK and any splits, and findLibraryInApk and listAbiDirs scan those
 * archives for lib/<abi>/<name> entries. scheduleTimerAlarm posts a wake-up alarm that broadcasts
 * to TimerReceiver. The BinaryMessenger constructor registers a second instance, of variant 16, on
 * the "flutter/deferredcomponent" channel.
 */
package app.overlay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.draralor.mochi_app.TimerReceiver;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Signature;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;

import channel.MethodResult;
import channels.BufferDecoder;
import channel.MethodCallHandler;
import channel.StandardMethodCodec;
import channels.MessageHandler;
import crypto.CryptoFactory;
import channel.BinaryMessenger;
import channel.Reply;
import inject.Injector;
import logging.LogTarget;
import logging.LoggerProvider;
import app.securestorage.DartEventSender;
import records.CallRecord;
import serialization.Request;
import support.SilentLogger;

public final class AppInstallHelper implements MessageHandler, LoggerProvider, CryptoFactory, MethodCallHandler {
    /**
     * Each interface method switches on this value: 11 silences both logging methods, 16 leaves
     * method calls unanswered, 19 to 24 pick the crypto class, and 17 is what the messenger
     * constructor gives itself.
     */
    public final int variant;

    private final void discard() {
    }

    private final void handleResult(CallRecord componentConfigurator, MethodResult loadCallback) {
    }

    private final void ignoreResult(int code, Object data) {
    }

    /**
     * A null argument is ignored, and an IOException from close is swallowed, so callers cannot
     * tell whether the close succeeded.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * On success the returned record holds the still-open ZipFile in first and the matching entry
     * in second, and the caller must close that ZipFile. APKs are searched in getApkPaths order
     * and ABIs in array order, so the first hit wins. If no archive has the entry, the method
     * returns null.
     */
    public static CallRecord findLibraryInApk(Context context, String[] abis, String libraryName, DartEventSender logger) {
        String[] apkPaths = getApkPaths(context);
        for (String apkPath : apkPaths) {
            ZipFile zipFile = null;
            int attempt = 0;
            // Opening is tried at most five times, and any IOException is dropped. If all five
            // attempts fail, zipFile stays null and this APK is skipped.
            while (attempt < 5) {
                attempt++;
                try {
                    // Mode 1 is ZipFile.OPEN_READ.
                    zipFile = new ZipFile(new File(apkPath), 1);
                    break;
                } catch (IOException e) {
                }
            }
            if (zipFile != null) {
                for (int pass = 0; pass < 5; pass++) {
                    for (String abi : abis) {
                        // With '/' as the separator, abi "arm64-v8a" and name "libfoo.so" give
                        // "lib/arm64-v8a/libfoo.so".
                        String entryPath = "lib" + File.separatorChar + abi + File.separatorChar + libraryName;
                        logger.log("Looking for %s in APK %s...", new Object[]{entryPath, apkPath});
                        ZipEntry entry = zipFile.getEntry(entryPath);
                        if (entry != null) {
                            // The archive is deliberately left open here because the record hands
                            // it to the caller.
                            CallRecord record = new CallRecord(1, false);
                            record.first = zipFile;
                            record.second = entry;
                            return record;
                        }
                    }
                }
                // The archive is closed only on the path where no ABI matched.
                try {
                    zipFile.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    public void logCompressedDiagnostic() {
        // Variant 11 logs nothing. Every other variant writes the diagnostic at debug level.
        switch (variant) {
            case 11:
                break;
            default:
                Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
                break;
        }
    }

    /**
     * Any earlier broadcast with the same id is replaced, because id is the PendingIntent request
     * code and FLAG_UPDATE_CURRENT overwrites the extras. Only one firing is scheduled here, and
     * the repeat settings travel as extras for the receiver to act on. RTC_WAKEUP treats
     * triggerAtMillis as wall-clock time and wakes the device. setAndAllowWhileIdle lets the alarm
     * fire in idle mode.
     */
    public static void scheduleTimerAlarm(Context context, int id, long triggerAtMillis, String title, String text, boolean repeatDaily, long repeatIntervalMs, int workDaysMask) {
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = (AlarmManager) systemService;
        Intent intent = new Intent(context, TimerReceiver.class).putExtra("id", id).putExtra("title", title).putExtra("text", text).putExtra("repeatDaily", repeatDaily).putExtra("repeatIntervalMs", repeatIntervalMs);
        // A negative mask leaves the extra out entirely, so the receiver sees no workDaysMask key.
        if (workDaysMask >= 0) {
            intent.putExtra("workDaysMask", workDaysMask);
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Registers a handler on the deferred-component channel; variant 16 makes its onMethodCall
     * never answer the callback.
     */
    public AppInstallHelper(BinaryMessenger messenger) {
        // This instance takes variant 17, while the handler it registers is a different instance.
        this.variant = 17;
        AppInstallHelper handler = new AppInstallHelper(this, 16);
        // Calls on the channel are decoded with StandardMethodCodec and go to the variant-16
        // handler's onMethodCall.
        new DartEventSender(messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE, null).invokeCallback(handler);
        Injector.instance().getClass();
        new HashMap();
    }

    @Override
    public void onMethodCall(Request componentConfigurator, MethodResult loadCallback) {
        // Variant 15 and every variant other than 16 reply success(null) straight away.
        switch (variant) {
            case 15:
                loadCallback.success(null);
                return;
            case 16:
                break;
            default:
                loadCallback.success(null);
                break;
        }
    }

    @Override
    public void logInstallResult(int code, Object data) {
        // Codes 1 to 8, 10 and 11 map to result names. Code 9 and any unknown code log an empty
        // message.
        switch (variant) {
            case 11:
                break;
            default:
                String message;
                switch (code) {
                    case 1:
                        message = "RESULT_INSTALL_SUCCESS";
                        break;
                    case 2:
                        message = "RESULT_ALREADY_INSTALLED";
                        break;
                    case 3:
                        message = "RESULT_UNSUPPORTED_ART_VERSION";
                        break;
                    case 4:
                        message = "RESULT_NOT_WRITABLE";
                        break;
                    case 5:
                        message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                        break;
                    case 6:
                        message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                        break;
                    case 7:
                        message = "RESULT_IO_EXCEPTION";
                        break;
                    case 8:
                        message = "RESULT_PARSE_EXCEPTION";
                        break;
                    case 10:
                        message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                        break;
                    case 11:
                        message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                        break;
                    default:
                        message = "";
                        break;
                }
                // Codes 6, 7 and 8 go to the error log with data cast to Throwable, so for those
                // codes data must be null or a Throwable. Otherwise a ClassCastException is
                // thrown.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message);
                    break;
                }
                Log.e("ProfileInstaller", message, (Throwable) data);
                break;
        }
    }

    @Override
    public void forwardBuffer(ByteBuffer byteBuffer, Reply resultCallback) {
        BufferDecoder.INSTANCE.getClass();
        BufferDecoder.decode(byteBuffer);
    }

    /**
     * Distinct ABI directory names are collected from every readable APK, and archives that fail
     * to open are skipped. The result comes from a HashSet, so its order is unspecified. If
     * nothing matches, the array is empty.
     */
    public static String[] listAbiDirs(Context context, String libraryName) {
        // The class [^\/] allows only one path segment, so group 1 is the ABI directory name.
        // matches() requires the whole entry name to fit.
        Pattern pattern = Pattern.compile("lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName);
        HashSet abis = new HashSet();
        for (String apkPath : getApkPaths(context)) {
            try (ZipFile zipFile = new ZipFile(new File(apkPath), 1)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    Matcher matcher = pattern.matcher(entries.nextElement().getName());
                    if (matcher.matches()) {
                        abis.add(matcher.group(1));
                    }
                }
            } catch (IOException e) {
            }
        }
        return (String[]) abis.toArray(new String[abis.size()]);
    }

    /**
     * The base APK always comes first, followed by the splits in their listed order. Null or empty
     * splitSourceDirs gives a one-element array.
     */
    public static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String sourceDir = applicationInfo.sourceDir;
        String[] splitSourceDirs = applicationInfo.splitSourceDirs;
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            return new String[]{sourceDir};
        }
        int length = splitSourceDirs.length;
        String[] paths = new String[length + 1];
        paths[0] = sourceDir;
        System.arraycopy(splitSourceDirs, 0, paths, 1, length);
        return paths;
    }

    @Override
    public LogTarget lookupBinding(String name) {
        // Every name, whatever its value, resolves to the same SilentLogger instance.
        return SilentLogger.INSTANCE;
    }

    /**
     * Variants 19 to 24 return Cipher, KeyAgreement, KeyFactory, KeyPairGenerator, Mac and
     * MessageDigest respectively, and any other variant returns a Signature. A null provider falls
     * back to the default provider search. Lookup exceptions propagate to the caller.
     */
    public Object createCryptoInstance(String algorithm, Provider provider) throws NoSuchAlgorithmException, NoSuchPaddingException {
        switch (this.variant) {
            case 19:
                return provider == null ? Cipher.getInstance(algorithm) : Cipher.getInstance(algorithm, provider);
            case 20:
                return provider == null ? KeyAgreement.getInstance(algorithm) : KeyAgreement.getInstance(algorithm, provider);
            case 21:
                return provider == null ? KeyFactory.getInstance(algorithm) : KeyFactory.getInstance(algorithm, provider);
            case 22:
                return provider == null ? KeyPairGenerator.getInstance(algorithm) : KeyPairGenerator.getInstance(algorithm, provider);
            case 23:
                return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
            case 24:
                return provider == null ? MessageDigest.getInstance(algorithm) : MessageDigest.getInstance(algorithm, provider);
            default:
                return provider == null ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
        }
    }

    public AppInstallHelper(int variant) {
        this.variant = variant;
    }

    public AppInstallHelper(Object owner, int variant) {
        this.variant = variant;
    }
}
