package channel;

import java.nio.ByteBuffer;

import app.securestorage.DartEventSender;

/** The reply to invokeMethod: decodes the envelope with the channel's codec for the result. */
public final class ReplyAdapter implements Reply {
    public final DartEventSender channel;
    public final MethodResult result;
    public final int mode;

    public ReplyAdapter(DartEventSender channel, MethodResult result, int mode) {
        this.channel = channel;
        this.result = result;
        this.mode = mode;
    }

    /** A null reply means that the other side implements no such method. */
    @Override
    public void reply(Object reply) {
        if (reply == null) {
            result.notImplemented();
            return;
        }
        Object value;
        try {
            // The codec is held in the channel's secureRandom field. The reply must be a
            // ByteBuffer with a success or error envelope; an error envelope arrives as
            // ErrorEnvelope.
            value = ((MethodCodec) channel.secureRandom).decodeEnvelope((ByteBuffer) reply);
        } catch (MethodCodec.ErrorEnvelope e) {
            result.error(e.code, e.getMessage(), e.details);
            return;
        }
        // Reached only for a success envelope.
        result.success(value);
    }
}
