/*
 * A Runnable that opens the pet's menu. When type is 0 it first undocks the pet. Any other type
 * value opens the menu directly, without undocking.
 */
package app.overlay;

public final class ControllerTask implements Runnable {
    public final PetController controller;
    public final int type;

    public ControllerTask(PetController controller, int type) {
        this.type = type;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                PetController petController = this.controller;
                petController.undock();
                PetController.openMenu(petController);
                return;
            default:
                PetController.openMenu(this.controller);
                return;
        }
    }
}
