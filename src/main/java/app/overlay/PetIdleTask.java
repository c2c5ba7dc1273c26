package app.overlay;

import com.draralor.mochi_app.PetOverlayService;

public final class PetIdleTask implements i2.a_2 {
    public final PetController controller;

    public PetIdleTask(PetController petController) {
        this.controller = petController;
    }

    @Override
    public final Object a() {
        PetController petController = this.controller;
        PetOverlayService petOverlayService = petController.service;
        // Does nothing while docked, while the menu is open, or when the dock mode is "off".
        if (petController.docked || petController.menuOpen || j2.h_2.a(petOverlayService.dockMode, "off")) {
            return y1.g_2.a;
        }
        int width = petOverlayService.getScreenBounds().width();
        // dock to the side whose edge the pet is close to
        int side = petController.params().x <= 60 ? -1 : petController.params().x + petController.params().width >= width - 60 ? 1 : 0;
        if (side != 0) {
            petController.dock(null, side);
        }
        return y1.g_2.a;
    }
}
