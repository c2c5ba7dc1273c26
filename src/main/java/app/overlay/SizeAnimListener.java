package app.overlay;

import android.animation.ValueAnimator;
import android.view.WindowManager;

import com.draralor.mochi_app.PetOverlayService;

import util.MathUtil;

/**
 * Moves a pet window's width, height, x and y from their start to their target values by the
 * animated fraction. Mode 0 is dock, 1 undock, 2 menu close. A docked tab sits at the screen edge,
 * so dock frames are applied without clamping; the others go through updateLayout().
 */
public final class SizeAnimListener implements ValueAnimator.AnimatorUpdateListener {
    public final PetController controller;
    public final float startWidth;
    public final int targetWidth;
    public final float startHeight;
    public final int targetHeight;
    public final float startX;
    public final int targetX;
    public final float startY;
    public final int targetY;
    public final PetOverlayService service;
    public final int mode;

    public SizeAnimListener(PetController controller, float startWidth, int targetWidth, float startHeight,
                            int targetHeight, float startX, int targetX, float startY, int targetY,
                            PetOverlayService service, int mode) {
        this.controller = controller;
        this.startWidth = startWidth;
        this.targetWidth = targetWidth;
        this.startHeight = startHeight;
        this.targetHeight = targetHeight;
        this.startX = startX;
        this.targetX = targetX;
        this.startY = startY;
        this.targetY = targetY;
        this.service = service;
        this.mode = mode;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float t = animation.getAnimatedFraction();
        WindowManager.LayoutParams params = controller.params();
        // Each value is interpolated from its start; a width from 100 to 40 at t 0.25 gives 85.
        params.width = MathUtil.roundToInt(startWidth + (targetWidth - startWidth) * t);
        params.height = MathUtil.roundToInt(startHeight + (targetHeight - startHeight) * t);
        params.x = MathUtil.roundToInt(startX + (targetX - startX) * t);
        params.y = MathUtil.roundToInt(startY + (targetY - startY) * t);
        // Dock frames skip the clamp in updateLayout(), and are dropped while the pet has no view.
        if (mode == 0) {
            if (controller.overlayView != null) {
                service.windowManager.updateViewLayout(controller.overlayView, params);
            }
        } else {
            controller.updateLayout();
        }
    }
}
