package storage;

/** Checks a result handed to StorageCallback.onSuccess. */
public final class ResultUtil {
    private ResultUtil() {
    }

    /**
     * A Throwable result is a failure and is thrown; a checked one wrapped in a RuntimeException.
     * Any other result, null included, passes.
     */
    public static void checkResult(Object result) {
        // RuntimeException and Error are rethrown as they are; only checked throwables are
        // wrapped.
        if (result instanceof RuntimeException) {
            throw (RuntimeException) result;
        }
        if (result instanceof Error) {
            throw (Error) result;
        }
        if (result instanceof Throwable) {
            throw new RuntimeException((Throwable) result);
        }
    }
}
