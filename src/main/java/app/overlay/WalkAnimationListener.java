package app.overlay;

import android.animation.ValueAnimator;
import android.os.SystemClock;

/**
 * Moves the pet horizontally at sizeScale*anchorX px/s, based on real elapsed time between frames.
 */
public final class WalkAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final j2.m_2 clock;
    public final PetController controller;

    public WalkAnimationListener(j2.m_2 clock, PetController controller) {
        this.clock = clock;
        this.controller = controller;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        long uptimeMillis = SystemClock.uptimeMillis();
        j2.m_2 clock = this.clock;
        long elapsed = uptimeMillis - clock.b;
        // Capping a frame at 200 ms stops a stalled frame from making the pet jump.
        if (elapsed > 200) {
            elapsed = 200;
        }
        float f = ((float) elapsed) / 1000.0f;
        clock.b = uptimeMillis;
        PetController petController = this.controller;
        petController.anchorY = (petController.sizeScale * petController.anchorX * f) + petController.anchorY;
        // move only by whole pixels, keeping the fractional rest for the next frame
        int step = (int) petController.anchorY;
        if (step != 0) {
            petController.anchorY -= step;
            petController.params().x += step;
            // On reaching the edge it is heading toward, the pet is clamped to [0, maxX], the walk
            // stops and onEdge is sent.
            if ((petController.sizeScale > 0 && petController.params().x >= petController.maxX()) || (petController.sizeScale < 0 && petController.params().x <= 0)) {
                petController.params().x = a.a_2.j(petController.params().x, 0, petController.maxX());
                petController.updateLayout();
                petController.cancelSnap();
                d1.a_2 eventSender = petController.eventSender;
                if (eventSender != null) {
                    eventSender.n("onEdge", null, null);
                    return;
                }
                return;
            }
            petController.updateLayout();
        }
    }
}
