/*
 * When a fling animation ends, this hands the pet to gravity and starts the fall with part of the
 * fling's vertical speed.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class BounceEndListener extends AnimatorListenerAdapter {
    public final PetController controller;
    public final float bounceVelocity;

    public BounceEndListener(PetController controller, float bounceVelocity) {
        this.controller = controller;
        this.bounceVelocity = bounceVelocity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        float velocity = this.bounceVelocity;
        // Keeps 40 percent of the speed, so a vy of 1000 starts gravity at 400.
        this.controller.startGravity(velocity * 0.4f);
    }
}
