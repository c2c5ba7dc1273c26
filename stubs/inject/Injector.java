package inject;

/** Stand-in for the engine's dependency injector. */
public final class Injector {
    private static final Injector INSTANCE = new Injector();

    public static Injector instance() {
        return INSTANCE;
    }
}
