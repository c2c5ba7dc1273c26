package channel;

import java.nio.ByteBuffer;

import serialization.Request;

/** Stand-in for Flutter's method codec: method calls and reply envelopes to and from bytes. */
public interface MethodCodec {
    ByteBuffer encodeMethodCall(Request call);

    Request decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String code, String message, Object details);

    /** Returns the result of a success envelope; an error envelope throws {@link ErrorEnvelope}. */
    Object decodeEnvelope(ByteBuffer envelope);

    /** An error reply: its code, message and details. */
    final class ErrorEnvelope extends RuntimeException {
        public final String code;
        public final Object details;

        public ErrorEnvelope(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }
}
