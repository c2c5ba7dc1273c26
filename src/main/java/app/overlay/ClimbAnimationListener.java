/*
 * Moves the pet window up or down at direction times speed pixels per second, using real elapsed
 * uptime rather than the animator's fraction. The climb ends at the top edge (y 0) or at
 * bottomLimit. The shared clock keeps the previous frame's uptime, and each frame clamps the gap
 * to 200 ms, so after a stall the pet moves at most speed·0.2 px. At the default 70 px/s that is
 * 14 px. At an edge the listener pins y, updates the layout, stops the climb through cancelMove
 * and sends onClimbEnd with the edge name to Dart.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Map;

import app.securestorage.DartEventSender;
import runtime.BounceState;
import util.MathUtil;

public final class ClimbAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final BounceState clock;
    public final PetController controller;
    public final int direction;
    public final float speed;

    public ClimbAnimationListener(BounceState clock, PetController controller, int direction, float speed) {
        this.clock = clock;
        this.controller = controller;
        this.direction = direction;
        this.speed = speed;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        long uptimeMillis = SystemClock.uptimeMillis();
        BounceState clock = this.clock;
        // The caller seeds clock.value with the uptime at start, so the first frame measures only
        // the time since the climb began.
        long elapsed = uptimeMillis - clock.value;
        if (elapsed > 200) {
            elapsed = 200;
        }
        float seconds = elapsed / 1000.0f;
        clock.value = uptimeMillis;
        PetController petController = this.controller;
        // Example: direction -1, speed 70 and a 16 ms frame give -1.12, which roundToInt turns
        // into a whole-pixel change. A negative direction lowers y toward the top edge at 0.
        petController.params().y += MathUtil.roundToInt(this.direction * this.speed * seconds);
        int bottomLimit = petController.bottomLimit();
        // Only the edge the pet heads for ends the climb: the frame that start() runs before the
        // animator is kept must not end a climb up from the ground.
        if (this.direction < 0 && petController.params().y <= 0) {
            petController.params().y = 0;
            petController.updateLayout();
            petController.cancelMove();
            DartEventSender eventSender = petController.eventSender;
            if (eventSender != null) {
                Map payload = Collections.singletonMap("edge", "top");
                eventSender.invokeMethod("onClimbEnd", payload, null);
                return;
            }
            return;
        }
        // An upward frame that has not reached 0, or a downward frame still above bottomLimit,
        // only refreshes the layout and leaves the animator running.
        if (this.direction < 0 || petController.params().y < bottomLimit) {
            petController.updateLayout();
            return;
        }
        // A downward climb that reached or passed bottomLimit is pinned exactly to it before the
        // climb ends.
        petController.params().y = bottomLimit;
        petController.updateLayout();
        petController.cancelMove();
        DartEventSender eventSender2 = petController.eventSender;
        if (eventSender2 != null) {
            Map payload2 = Collections.singletonMap("edge", "bottom");
            eventSender2.invokeMethod("onClimbEnd", payload2, null);
        }
    }
}
