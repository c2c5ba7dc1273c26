package support;

import logging.LogTarget;

/** A logger that drops everything. */
public final class SilentLogger implements LogTarget {
    /**
     * The logger holds no state, so this one instance serves every caller.
     */
    public static final SilentLogger INSTANCE = new SilentLogger();

    @Override
    public void log(String message) {
    }
}
