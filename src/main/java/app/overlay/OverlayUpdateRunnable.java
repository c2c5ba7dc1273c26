/*
 * Holds an immutable snapshot of the clock settings and pushes it to the running overlay service
 * when run, typically after being posted from another thread. The service is looked up at run
 * time, so when no instance exists the settings are dropped.
 */
package app.overlay;

import com.draralor.mochi_app.PetOverlayService;

public final class OverlayUpdateRunnable implements Runnable {
    public final boolean enabled;
    public final float scale;
    public final long targetMsOfDay;
    public final boolean probeEnabled;
    public final String probeHost;
    public final boolean showMs;

    public OverlayUpdateRunnable(boolean enabled, boolean showMs, long targetMsOfDay, float scale, boolean probeEnabled, String probeHost) {
        this.enabled = enabled;
        this.showMs = showMs;
        this.targetMsOfDay = targetMsOfDay;
        this.scale = scale;
        this.probeEnabled = probeEnabled;
        this.probeHost = probeHost;
    }

    @Override
    public final void run() {
        PetOverlayService service = PetOverlayService.instance;
        if (service != null) {
            service.applyClockConfig(this.enabled, this.showMs, this.targetMsOfDay, this.scale, this.probeEnabled, this.probeHost);
        }
    }
}
