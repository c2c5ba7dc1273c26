/*
 * Drives a walk started by walkStart. Direction, speed and the fractional remainder live on the
 * PetController, and walkStart resets them before the animator starts. The clock holds the
 * previous frame's uptime, and each gap is clamped to 200 ms, so a stall moves the pet at most
 * walkSpeed·0.2 px. The walk ends at whichever screen side it is heading toward: the window is
 * pinned, the walk is cancelled through cancelSnap, and Dart is sent onEdge.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.os.SystemClock;

import app.securestorage.DartEventSender;
import runtime.BounceState;
import util.MathUtil;

/**
 * Moves the pet horizontally at walkDirection*walkSpeed px/s, based on real elapsed time between
 * frames.
 */
public final class WalkAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final BounceState clock;
    public final PetController controller;

    public WalkAnimationListener(BounceState clock, PetController controller) {
        this.clock = clock;
        this.controller = controller;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        long uptimeMillis = SystemClock.uptimeMillis();
        BounceState clock = this.clock;
        long elapsed = uptimeMillis - clock.value;
        if (elapsed > 200) {
            elapsed = 200;
        }
        float seconds = elapsed / 1000.0f;
        clock.value = uptimeMillis;
        PetController petController = this.controller;
        petController.walkRemainder = (petController.walkDirection * petController.walkSpeed * seconds) + petController.walkRemainder;
        // move only by whole pixels, keeping the fractional rest for the next frame
        int step = (int) petController.walkRemainder;
        if (step != 0) {
            petController.walkRemainder -= step;
            petController.params().x += step;
            // Only the edge in the walking direction counts. x is clamped into [0, maxX()] before
            // the last layout update.
            if ((petController.walkDirection > 0 && petController.params().x >= petController.maxX()) || (petController.walkDirection < 0 && petController.params().x <= 0)) {
                petController.params().x = MathUtil.clampInt(petController.params().x, 0, petController.maxX());
                petController.updateLayout();
                petController.cancelSnap();
                DartEventSender eventSender = petController.eventSender;
                if (eventSender != null) {
                    eventSender.invokeMethod("onEdge", null, null);
                    return;
                }
                return;
            }
            petController.updateLayout();
        }
    }
}
