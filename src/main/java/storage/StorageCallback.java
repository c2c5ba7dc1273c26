package storage;

/** Told the outcome of an asynchronous storage step. */
public interface StorageCallback {
    /**
     * Receives whatever the completed step produced.
     */
    void onSuccess(Object result);

    /**
     * Receives the exception that ended the step.
     */
    void onError(Exception e);
}
