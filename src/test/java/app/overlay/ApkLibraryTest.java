/*
 * Tests, under Robolectric, a helper that finds a native library inside the app's base and split
 * APKs, plus the same helper's install-result logging. apk() writes small zip files into a
 * temporary folder. The first test points the application's own ApplicationInfo at those files,
 * then checks the APK path list, the ABI folders, the search order, the logging and quiet closing.
 * The second test feeds result codes 1 to 12 through the logger and reads back the
 * "ProfileInstaller" log lines with their levels.
 */
package app.overlay;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import runtime.CheckReporter;
import app.securestorage.DartEventSender;
import java.io.*;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import records.CallRecord;
import support.SilentLogger;

@RunWith(RobolectricTestRunner.class)
public class ApkLibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only the entry names matter to the helper, so every entry is left empty. TemporaryFolder
     * deletes each file when the test ends.
     */
    private String apk(String name, String... entries) throws IOException {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                // The entry is closed at once without writing anything, so it holds zero bytes.
                out.putNextEntry(new ZipEntry(entry));
                out.closeEntry();
            }
        }
        return file.getPath();
    }

    @Test
    public void nativeLibrariesAreFoundInBaseThenSplits() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        String base = apk("base.apk", "lib/x86/libfoo.so", "classes.dex");
        String split = apk("split.apk", "lib/arm64-v8a/libfoo.so", "lib/x86/libfoo.so", "lib/x86/libbar.so");
        // getApkPaths reads sourceDir and splitSourceDirs from this ApplicationInfo. With an empty
        // split array, the result holds only the base path.
        info.sourceDir = base;
        info.splitSourceDirs = new String[0];
        assertArrayEquals(new String[]{base}, AppInstallHelper.getApkPaths(app));
        info.splitSourceDirs = new String[]{split};
        assertArrayEquals(new String[]{base, split}, AppInstallHelper.getApkPaths(app));
        // Set.of throws on duplicate elements. This line therefore also checks that x86 is listed
        // once, although both APKs hold lib/x86/libfoo.so. The set comparison ignores order.
        assertEquals(Set.of("x86", "arm64-v8a"), Set.of(AppInstallHelper.listAbiDirs(app, "libfoo.so")));

        DartEventSender quiet = new DartEventSender(0, false);
        // The base APK has only x86, and the split has arm64-v8a. The hit is still the base's x86
        // entry, even though arm64-v8a comes first in the ABI list. So the APKs form the outer
        // loop and the ABIs the inner one.
        CallRecord hit = AppInstallHelper.findLibraryInApk(app, new String[]{"arm64-v8a", "x86"}, "libfoo.so", quiet);
        assertEquals(base + " lib/x86/libfoo.so", ((ZipFile) hit.first).getName() + " " + hit.second);
        // The sender built with (0, false) and no secretKey writes nothing under the "flutter"
        // tag.
        assertTrue(ShadowLog.getLogsForTag("flutter").isEmpty());
        DartEventSender logger = new DartEventSender(0, false);
        // Once secretKey is set, each lookup is logged. The last line names the APK where the
        // library was found.
        logger.secretKey = new CheckReporter();
        CallRecord inSplit = AppInstallHelper.findLibraryInApk(app, new String[]{"arm64-v8a"}, "libfoo.so", logger);
        assertEquals(split, ((ZipFile) inSplit.first).getName());
        List<ShadowLog.LogItem> looked = ShadowLog.getLogsForTag("flutter");
        assertEquals("Looking for lib/arm64-v8a/libfoo.so in APK " + split + "...", looked.get(looked.size() - 1).msg);
        // No APK has a mips folder, so the search answers null.
        assertNull(AppInstallHelper.findLibraryInApk(app, new String[]{"mips"}, "libfoo.so", quiet));

        AppInstallHelper.closeQuietly((ZipFile) hit.first);
        // Calling size() on a closed ZipFile throws IllegalStateException, which proves
        // closeQuietly really closed it.
        assertThrows(IllegalStateException.class, () -> ((ZipFile) hit.first).size());
        // Passing null, or a closeable whose close throws, must not let any exception escape. The
        // test passes only if both calls return.
        AppInstallHelper.closeQuietly(null);
        AppInstallHelper.closeQuietly(() -> { throw new IOException(); });
        // The expected file is libflutter.so inside the app's private "lib" directory from getDir.
        assertEquals(new File(app.getDir("lib", 0), "libflutter.so"), quiet.getNativeLibraryFile(app));
    }

    @Test
    public void installResultsLogAtTheirLevel() {
        AppInstallHelper helper = new AppInstallHelper(0);
        Exception failure = new IOException();
        // Codes 6 to 8 get an exception, so the helper can attach it to their error lines.
        for (int code = 1; code <= 12; code++) {
            helper.logInstallResult(code, code >= 6 && code <= 8 ? failure : null);
        }
        helper.logCompressedDiagnostic();
        // These instances are built with 11. They add nothing to the log: the expected list holds
        // 13 lines, which are the 12 results plus one diagnostic from the helper built with 0.
        new AppInstallHelper(11).logInstallResult(6, null);
        new AppInstallHelper(11).logCompressedDiagnostic();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        // Codes 6 to 8 log at error level and the rest at debug. Codes 9 and 12 log an empty
        // message.
        assertEquals(List.of("D RESULT_INSTALL_SUCCESS", "D RESULT_ALREADY_INSTALLED", "D RESULT_UNSUPPORTED_ART_VERSION",
                "D RESULT_NOT_WRITABLE", "D RESULT_DESIRED_FORMAT_UNSUPPORTED", "E RESULT_BASELINE_PROFILE_NOT_FOUND",
                "E RESULT_IO_EXCEPTION", "E RESULT_PARSE_EXCEPTION", "D ", "D RESULT_INSTALL_SKIP_FILE_SUCCESS",
                "D RESULT_DELETE_SKIP_FILE_SUCCESS", "D ", "D DIAGNOSTIC_PROFILE_IS_COMPRESSED"),
                logs.stream().map(l -> (l.type == Log.ERROR ? "E " : "D ") + l.msg).collect(Collectors.toList()));
        // Index 6 is the line for code 7, and it carries the very exception object that was passed
        // in.
        assertSame(failure, logs.get(6).throwable);
        // lookupBinding answers the shared SilentLogger for any name.
        assertSame(SilentLogger.INSTANCE, helper.lookupBinding("any"));
    }
}
