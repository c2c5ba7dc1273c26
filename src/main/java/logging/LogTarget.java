package logging;

/** Where a logger writes. */
public interface LogTarget {
    /**
     * One message per call, written as given.
     */
    void log(String message);
}
