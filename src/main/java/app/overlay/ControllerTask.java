package app.overlay;

public final class ControllerTask implements Runnable {
    public final PetController other;
    public final int type;

    public ControllerTask(PetController other, int type) {
        this.type = type;
        this.other = other;
    }

    @Override
    public final void run() {
        // Type 0 undocks before opening the menu. Any other type only opens it.
        switch (this.type) {
            case 0:
                PetController petController = this.other;
                petController.undock();
                PetController.openMenu(petController);
                return;
            default:
                PetController.openMenu(this.other);
                return;
        }
    }
}
