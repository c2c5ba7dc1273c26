package app.securestorage;

/** The outcome of one operation: a state on success, or an error's message and details. */
public interface OperationResult {
    /**
     * Note the order of arguments: details comes before message.
     */
    void setError(Object details, String message);

    void setState(Object value);
}
