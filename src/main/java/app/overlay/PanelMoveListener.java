/*
 * Throws the pet along a ballistic path for at most 0.75 s of accumulated time, then stops its
 * animator and hands the pet to gravity. Each frame adds the real gap since the previous frame to
 * the shared progress. The gap is clamped to 100 ms, so a stall slows the throw instead of
 * skipping along it. Position is x = startX + velocityX·t and y = startY + velocityY·t + 1300·t².
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.os.SystemClock;

import runtime.BounceState;
import runtime.FloatHolder;
import util.MathUtil;

public final class PanelMoveListener implements ValueAnimator.AnimatorUpdateListener {
    public final BounceState clock;
    public final FloatHolder progress;
    public final PetController controller;
    public final float startX;
    public final float velocityX;
    public final float startY;
    public final float velocityY;
    public final ValueAnimator animator;

    public PanelMoveListener(BounceState clock, FloatHolder progress, PetController controller, float startX, float velocityX, float startY, float velocityY, ValueAnimator animator) {
        this.clock = clock;
        this.progress = progress;
        this.controller = controller;
        this.startX = startX;
        this.velocityX = velocityX;
        this.startY = startY;
        this.velocityY = velocityY;
        this.animator = animator;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        long uptimeMillis = SystemClock.uptimeMillis();
        BounceState clock = this.clock;
        long elapsed = uptimeMillis - clock.value;
        if (elapsed > 100) {
            elapsed = 100;
        }
        float seconds = elapsed / 1000.0f;
        clock.value = uptimeMillis;
        FloatHolder progress = this.progress;
        // Progress keeps the unclamped total. Only the value used for positioning is capped at
        // 0.75.
        float time = progress.value + seconds;
        progress.value = time;
        if (time > 0.75f) {
            time = 0.75f;
        }
        PetController petController = this.controller;
        // ballistic path: linear in x, accelerated downwards in y
        petController.params().x = MathUtil.roundToInt(this.velocityX * time + this.startX);
        // Example: velocityY -800 at t = 0.5 gives -400 + 325 = -75, so the pet is 75 px above
        // startY. It rose until t ≈ 0.31 s, where 2600·t cancels -800.
        petController.params().y = MathUtil.roundToInt(1300.0f * time * time + (this.velocityY * time + this.startY));
        petController.updateLayout();
        // The last frame has already drawn the pose at exactly 0.75 s. gravityAnimator is cleared
        // before startGravity(0.0f) is called.
        if (progress.value >= 0.75f) {
            this.animator.cancel();
            petController.gravityAnimator = null;
            petController.startGravity(0.0f);
        }
    }
}
