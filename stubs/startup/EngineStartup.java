package startup;

import engine.EngineHandle;

/** Stand-in for the engine's start-up step: the engine being started. */
public class EngineStartup {
    public EngineHandle engine;

    public EngineStartup(EngineHandle engine) {
        this.engine = engine;
    }
}
