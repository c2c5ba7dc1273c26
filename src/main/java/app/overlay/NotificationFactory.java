/*
 * Gathers thin static wrappers over platform APIs used by the overlay service: notification
 * builders and channels, foreground-service start, receiver registration, autofill exclusion and
 * file-path helpers. The builders and channels share the channel ids "mochi_timer" and
 * "pet_overlay". A matching channel must be registered with NotificationManager before a
 * notification built on that id can be shown.
 */
package app.overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.view.View;

import com.draralor.mochi_app.PetOverlayService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;

import ui.OverlayView;

public abstract class NotificationFactory {
    public static void touchTruncateOption() {
        StandardOpenOption option = StandardOpenOption.TRUNCATE_EXISTING;
    }

    public static void touchAppendOption() {
        StandardOpenOption option = StandardOpenOption.APPEND;
    }

    public static void touchNoFollowOption() {
        LinkOption option = LinkOption.NOFOLLOW_LINKS;
    }

    /**
     * The id matches createTimerChannel.
     */
    public static Notification.Builder createTimerNotificationBuilder(Context context) {
        return new Notification.Builder(context, "mochi_timer");
    }

    /**
     * The id matches createOverlayChannel.
     */
    public static Notification.Builder createOverlayNotificationBuilder(PetOverlayService service) {
        return new Notification.Builder(service, "pet_overlay");
    }

    public static NotificationChannel createOverlayChannel() {
        // IMPORTANCE_MIN shows the notification without sound and keeps it minimised in the shade,
        // which suits an ongoing foreground notice.
        return new NotificationChannel("pet_overlay", "Mochi 宠物", NotificationManager.IMPORTANCE_MIN);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * Path.resolve returns str itself when it is absolute, and returns path unchanged when str is
     * empty.
     */
    public static Path resolvePath(String str, Path path) {
        return path.resolve(str);
    }

    public static Path createTempApkFile(FileAttribute[] fileAttributeArr) throws IOException {
        // The file is created in the default temp directory. An empty suffix gives a name with no
        // extension, whereas a null suffix would add ".tmp".
        return Files.createTempFile("tika-external2-", "", fileAttributeArr);
    }

    public static void noOpInit() {
    }

    public static void startForegroundServiceCompat(Context context, Intent intent) {
        // A service started this way must call startForeground soon after, or the system stops it
        // with an error.
        context.startForegroundService(intent);
    }

    public static void registerOverlayReceiver(PetOverlayService service, OverlayReceiver receiver, IntentFilter intentFilter) {
        // RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this receiver.
        service.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void disableAutofill(OverlayView overlayView) {
        // Both the overlay view and all of its children are excluded from autofill.
        overlayView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    public static NotificationChannel createTimerChannel() {
        // IMPORTANCE_DEFAULT lets timer notifications make sound, unlike the overlay channel.
        return new NotificationChannel("mochi_timer", "Mochi 提醒", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void touchCreateOption() {
        StandardOpenOption option = StandardOpenOption.CREATE;
    }
}
