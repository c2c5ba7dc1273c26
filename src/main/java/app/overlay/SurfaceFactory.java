/*
 * Wraps the SurfaceControl, ImageReader, WindowInsets and foreground-service calls that the
 * overlay uses to create and show its drawing surface. Builder setters must be called before the
 * surface is built. The transaction helpers only queue changes, which take effect when the caller
 * applies the transaction.
 */
package app.overlay;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import com.draralor.mochi_app.PetOverlayService;

public abstract class SurfaceFactory {
    public static void makeOpaque(SurfaceControl.Builder builder) {
        // The surface is marked not opaque, so pixels with alpha let content behind it show
        // through.
        builder.setOpaque(false);
    }

    public static void setOverlayLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Layer 1000 orders this surface above sibling surfaces with lower layer values.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static Insets createBottomInsets(int bottomPx) {
        // Only the bottom edge is given an inset, and the other three edges are zero.
        return Insets.of(0, 0, 0, bottomPx);
    }

    public static ImageReader createImageReader(int w, int h) {
        // The reader lets at most three images be acquired at once.
        return ImageReader.newInstance(w, h, 1, 3, 768L);
    }

    public static Surface createSurface(SurfaceControl surfaceControl) {
        // Frames drawn into this Surface go to the given SurfaceControl.
        return new Surface(surfaceControl);
    }

    public static SurfaceControl.Builder newSurfaceBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder copyWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void noOp() {
    }

    public static void setPixelFormat(SurfaceControl.Builder builder) {
        builder.setFormat(1);
    }

    public static void setBufferSize(SurfaceControl.Builder builder, int w, int h) {
        builder.setBufferSize(w, h);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // The surface becomes hidden only once the caller applies the transaction.
        transaction.setVisibility(surfaceControl, false);
    }

    public static void startForegroundCompat(PetOverlayService service, Notification notification) {
        // Notification id 42 stays tied to the foreground service. Posting another notification
        // with the same id replaces its content.
        service.startForeground(42, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static ImageReader createYuvImageReader(int w, int h) {
        // Up to seven images can be acquired at once from this reader.
        return ImageReader.newInstance(w, h, 34, 7, 256L);
    }

    public static void setSurfaceName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // The surface becomes visible only once the caller applies the transaction.
        transaction.setVisibility(surfaceControl, true);
    }
}
