package channel;

import serialization.Request;

/** Stand-in for Flutter's method-call handler. */
public interface MethodCallHandler {
    void onMethodCall(Request call, MethodResult result);
}
