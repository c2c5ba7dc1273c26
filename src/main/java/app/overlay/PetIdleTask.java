/*
 * Docks the pet to the left or right screen side when its window lies within 60 px of that edge.
 * Nothing happens when the pet is already docked, its menu is open, or the service's dockMode is
 * "off".
 */
package app.overlay;

import com.draralor.mochi_app.PetOverlayService;

import runtime.Checks;

public final class PetIdleTask {
    public final PetController controller;

    public PetIdleTask(PetController petController) {
        this.controller = petController;
    }

    public final void perform() {
        PetController petController = this.controller;
        PetOverlayService petOverlayService = petController.service;
        if (petController.docked || petController.menuOpen || Checks.areEqual(petOverlayService.dockMode, "off")) {
            return;
        }
        int width = petOverlayService.getScreenBounds().width();
        // dock to the side whose edge the pet is close to
        int side = petController.params().x <= 60 ? -1 : petController.params().x + petController.params().width >= width - 60 ? 1 : 0;
        if (side != 0) {
            petController.dock(null, side);
        }
    }
}
