package serialization;

import java.nio.ByteBuffer;
import java.util.Map;

import app.securestorage.DartEventSender;
import channel.MethodCallHandler;
import channel.MethodCodec;
import channel.MethodResult;
import channel.Reply;
import channels.MessageHandler;

/**
 * A method call (mode 20: method and arguments), or, in mode 21, a channel's incoming-message
 * handler that decodes a call, runs the handler and encodes its reply. As the pending request that
 * SecureStorage runs, it is a call whose handler and result its maker set.
 */
public final class Request implements MessageHandler {
    public final int mode;
    public Object method;
    public Object arguments;
    public Object channel;
    public MethodCallHandler handler;
    public MethodResult result;

    /**
     * marker is ignored; channel and handler stay null.
     */
    public Request(Object method, Object arguments, int mode, boolean marker) {
        this.mode = mode;
        this.method = method;
        this.arguments = arguments;
    }

    /**
     * The cast throws at once when handler is not a MethodCallHandler.
     */
    public Request(Object channel, Object handler, int mode) {
        this.mode = mode;
        this.channel = channel;
        this.handler = (MethodCallHandler) handler;
    }

    /** The named argument when the arguments are a map; null otherwise. */
    public Object argument(String key) {
        // Null arguments, a list or a missing key all give null.
        return arguments instanceof Map ? ((Map) arguments).get(key) : null;
    }

    /** Mode 21: runs the handler on a decoded call; a throwing handler answers with an error. */
    @Override
    public void forwardBuffer(ByteBuffer message, Reply reply) {
        // The codec is read from the channel's secureRandom field; the casts throw if the types
        // differ.
        MethodCodec codec = (MethodCodec) ((DartEventSender) channel).secureRandom;
        try {
            handler.onMethodCall(codec.decodeMethodCall(message), new MethodResult() {
                @Override
                public void success(Object value) {
                    reply.reply(codec.encodeSuccessEnvelope(value));
                }

                @Override
                public void error(String code, String errorMessage, Object details) {
                    reply.reply(codec.encodeErrorEnvelope(code, errorMessage, details));
                }

                @Override
                public void notImplemented() {
                    // A null reply stands for not implemented.
                    reply.reply(null);
                }
            });
        } catch (RuntimeException e) {
            android.util.Log.e("MethodChannel#" + ((DartEventSender) channel).prefsName, "Failed to handle method call", e);
            // The error code is always "error", with the exception's message.
            reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
    }
}
