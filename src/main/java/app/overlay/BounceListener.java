package app.overlay;

import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.WindowManager;

import runtime.BounceState;
import runtime.FloatHolder;
import util.MathUtil;

/**
 * Drives the endless gravity loop: each frame the pet falls for the time since the last frame,
 * bounces off bottomLimit() with a loss, and once a bounce is too weak it lands exactly on
 * bottomLimit() and the loop ends.
 */
public final class BounceListener implements ValueAnimator.AnimatorUpdateListener {
    /** Downward pull in px/s², the same as PanelMoveListener's 1300 * t² path. */
    public static final float GRAVITY = 2600.0f;
    /**
     * The share of its speed a pet keeps when it bounces: a soft landing, so even a fall from the
     * top of the screen settles within about two seconds.
     */
    public static final float BOUNCE_KEEP = 0.25f;
    /** A bounce slower than this, in px/s, ends the fall. */
    public static final float REST_SPEED = 300.0f;

    /** Uptime of the last frame in ms. */
    public final BounceState lastFrame;
    /** Vertical velocity in px/s, positive downward. */
    public final FloatHolder velocity;
    public final PetController controller;
    /** Exact vertical position, so slow motion is not lost to rounding. */
    private float y = Float.NaN;

    public BounceListener(BounceState lastFrame, FloatHolder velocity, PetController controller) {
        this.lastFrame = lastFrame;
        this.velocity = velocity;
        this.controller = controller;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        long now = SystemClock.uptimeMillis();
        // Frames are capped at 100 ms, so a stalled frame does not drop the pet through the floor.
        long elapsed = Math.max(0L, Math.min(100L, now - lastFrame.value));
        lastFrame.value = now;
        float dt = elapsed / 1000.0f;

        WindowManager.LayoutParams params = controller.params();
        // Takes y from the window on the first frame, and again whenever a drag or other code has
        // moved it, judged by the rounded position.
        if (Float.isNaN(y) || MathUtil.roundToInt(y) != params.y) {
            y = params.y;
        }
        float v0 = velocity.value;
        float v = v0 + GRAVITY * dt;
        // Average of old and new speed times dt. From rest with dt 0.1 s, v becomes 260 px/s and
        // the pet falls 13 px.
        y += (v0 + v) / 2.0f * dt;
        if (y < 0.0f) {
            // The top edge stops a rise.
            y = 0.0f;
            v = Math.max(v, 0.0f);
        }

        int bottom = controller.bottomLimit();
        if (y >= bottom) {
            y = bottom;
            // Landing at 2000 px/s rebounds at 500 px/s upward; landing at 1000 px/s gives 250,
            // below REST_SPEED, so the pet rests.
            v = -Math.abs(v) * BOUNCE_KEEP;
            if (-v < REST_SPEED) {
                animation.cancel();
                // Cleared so the controller can start a new gravity loop later.
                controller.gravityAnimator = null;
                velocity.value = 0.0f;
                params.y = bottom;
                controller.updateLayout();
                return;
            }
        }
        velocity.value = v;
        // Only the rounded value reaches the window; y keeps the fraction.
        params.y = MathUtil.roundToInt(y);
        controller.updateLayout();
    }
}
