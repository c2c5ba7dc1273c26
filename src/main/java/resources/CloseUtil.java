package resources;

import java.io.Closeable;

/** Closes a resource after a failure, keeping the failure as the one that is thrown. */
public final class CloseUtil {
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        // The close error never replaces the cause.
        try {
            closeable.close();
        } catch (Throwable closeError) {
            // With no cause, the close failure is dropped, not thrown.
            if (cause != null) {
                cause.addSuppressed(closeError);
            }
        }
    }
}
