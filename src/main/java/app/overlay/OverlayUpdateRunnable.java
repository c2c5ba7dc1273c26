package app.overlay;

import com.draralor.mochi_app.PetOverlayService;

/**
 * Carries clock settings onto the thread that runs it; nothing happens if the overlay service is
 * not running.
 */
public final class OverlayUpdateRunnable implements Runnable {
    public final boolean animate;
    public final float bgAlpha;
    public final long durationMs;
    public final boolean show;
    public final String text;
    public final boolean visible;

    public OverlayUpdateRunnable(boolean animate, boolean visible, long durationMs, float bgAlpha, boolean show, String text) {
        this.animate = animate;
        this.visible = visible;
        this.durationMs = durationMs;
        this.bgAlpha = bgAlpha;
        this.show = show;
        this.text = text;
    }

    @Override
    public final void run() {
        PetOverlayService service = PetOverlayService.instance;
        if (service != null) {
            service.applyClockConfig(this.animate, this.visible, this.durationMs, this.bgAlpha, this.show, this.text);
        }
    }
}
