package base;

import app.securestorage.OperationResult;

/** Base of a method call read from a map: its method, arguments, result holder and kind. */
public abstract class MathUtil {
    /**
     * Fixed at construction; subclasses decide how the other accessors read the call.
     */
    public final int kind;

    public MathUtil(int kind) {
        this.kind = kind;
    }

    public abstract boolean hasTransactionId();

    public abstract Object getArgument(String name);

    public abstract String getMethod();

    public abstract boolean isLegacy();

    public abstract OperationResult getResult();
}
