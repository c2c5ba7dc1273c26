package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.draralor.mochi_app.PetOverlayService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The floating clock: an overlay text that ClockTicker redraws, with an optional countdown to a
 * time of day and an optional latency probe that runs on its own background thread.
 */
public final class ClockOverlay {
    public final PetOverlayService service;
    /**
     * Bound to the main looper, so the ticker always touches the view on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ClockTicker ticker = new ClockTicker(this);

    /** The clock's text, or null while it is not shown. */
    public TextView view = null;
    public WindowManager.LayoutParams params = null;
    /** Show milliseconds. */
    public boolean showMs = true;
    /** Countdown target in ms from midnight; negative turns the countdown off. */
    public long targetMsOfDay = -1L;
    /** Whether the pets have greeted the current target. */
    public boolean greeted = false;
    /** Whether the latency probe runs. */
    public boolean probeEnabled = false;
    /** Last probe latency in ms; -1 a timeout, any other negative value no result yet. */
    public volatile long latencyMs = -2L;
    /** The host the probe connects to. */
    public volatile String probeHost = "www.baidu.com";
    /** The probe's thread, or null while the probe is off. */
    public ScheduledExecutorService probeExecutor = null;

    public ClockOverlay(PetOverlayService service) {
        this.service = service;
    }

    /**
     * Takes new settings. A new target arms the greeting again. Enabled shows the clock (or
     * rescales it when shown) and runs the probe if asked; disabled removes both.
     */
    public void apply(boolean enabled, boolean showMs, long targetMsOfDay, float scale,
                      boolean probeEnabled, String probeHost) {
        this.showMs = showMs;
        // Only a changed target re-arms the greeting; sending the same settings again does not
        // greet twice.
        if (targetMsOfDay != this.targetMsOfDay) {
            this.targetMsOfDay = targetMsOfDay;
            greeted = false;
        }
        this.probeHost = probeHost;
        this.probeEnabled = probeEnabled;
        if (!enabled) {
            remove();
            return;
        }
        show(scale);
        if (probeEnabled) {
            startProbe();
        } else {
            stopProbe();
        }
    }

    /**
     * Adds the clock window at the stored clockX/clockY and starts ticking; when already shown,
     * only the text size changes.
     */
    public void show(float scale) {
        if (view != null) {
            // The position and the ticker stay as they are; showMs takes effect when the ticker
            // next reads it.
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f * scale);
            return;
        }
        float density = service.getResources().getDisplayMetrics().density;
        int padH = Math.round(8 * density);
        int padV = Math.round(4 * density);
        TextView text = new TextView(service);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f * scale);
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextColor(-1);
        text.setBackgroundColor(0x99000000);
        text.setPadding(padH, padV, padH, padV);

        SharedPreferences p = service.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // Defaults are 16 dp and 80 dp in px, e.g. 48 and 240 at density 3.
        lp.x = p.getInt("clockX", Math.round(16 * density));
        lp.y = p.getInt("clockY", Math.round(80 * density));
        text.setOnTouchListener(new OverlayDragListener(this, lp));

        service.windowManager.addView(text, lp);
        view = text;
        params = lp;
        // Removed before posting, so only one ticker chain runs.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
    }

    /** Stops ticking and probing and takes the clock window away. */
    public void remove() {
        handler.removeCallbacks(ticker);
        stopProbe();
        TextView text = view;
        // Fields are cleared first, so a second remove() does nothing; a failing removeView is
        // swallowed and the fields stay cleared.
        view = null;
        params = null;
        if (text != null) {
            try {
                service.windowManager.removeView(text);
            } catch (Exception ignored) {
            }
        }
    }

    /** Probes every 5 s, the first time at once; does nothing if the probe already runs. */
    public void startProbe() {
        if (probeExecutor != null) {
            return;
        }
        // Reset to no result, so a latency from an earlier run is not shown.
        latencyMs = -2L;
        probeExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "clock-probe");
            // A daemon thread does not keep the process alive.
            thread.setDaemon(true);
            return thread;
        });
        // With a fixed delay, the next probe starts 5 s after the previous one ends, so a slow
        // probe never overlaps the next.
        probeExecutor.scheduleWithFixedDelay(new TaskRunnable(this, 1), 0L, 5L, TimeUnit.SECONDS);
    }

    public void stopProbe() {
        ScheduledExecutorService executor = probeExecutor;
        // Cleared first, so startProbe can create a new executor; shutdownNow also interrupts a
        // probe in progress.
        probeExecutor = null;
        if (executor != null) {
            executor.shutdownNow();
        }
    }
}
