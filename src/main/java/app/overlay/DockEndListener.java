/*
 * Runs when a resize animation ends and lets the pet fall again from rest. Mode 0, used after the
 * menu closes, first clamps and pushes the final layout.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class DockEndListener extends AnimatorListenerAdapter {
    public final PetController controller;
    public final int mode;

    public DockEndListener(PetController controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // Any mode other than 0 skips the layout push, as after undocking.
        switch (this.mode) {
            case 0:
                PetController ctrl = this.controller;
                ctrl.updateLayout();
                ctrl.startGravity(0.0f);
                break;
            default:
                this.controller.startGravity(0.0f);
                break;
        }
    }
}
