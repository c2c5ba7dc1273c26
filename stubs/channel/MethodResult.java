package channel;

/** Stand-in for Flutter's method-channel result: the answer to one method call. */
public interface MethodResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
