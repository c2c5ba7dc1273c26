package app.overlay;

import android.animation.ValueAnimator;

import util.MathUtil;

/**
 * Carries a flung pet along a straight path: at the animated fraction f it is at start + velocity
 * * damp * f on each axis, so the whole fling covers velocity * damp px.
 */
public final class FlingListener implements ValueAnimator.AnimatorUpdateListener {
    public final PetController controller;
    public final float startX;
    public final float velocityX;
    public final float damp;
    public final float startY;
    public final float velocityY;

    public FlingListener(PetController controller, float startX, float velocityX, float damp, float startY,
                         float velocityY) {
        this.controller = controller;
        this.startX = startX;
        this.velocityX = velocityX;
        this.damp = damp;
        this.startY = startY;
        this.velocityY = velocityY;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float f = animation.getAnimatedFraction();
        // Each frame is computed from the start, so rounding does not accumulate. With velocity
        // 1000 and damp 0.3, the pet moves 300 px in all and 150 px at f 0.5.
        controller.params().x = MathUtil.roundToInt(startX + velocityX * damp * f);
        controller.params().y = MathUtil.roundToInt(startY + velocityY * damp * f);
        controller.updateLayout();
    }
}
