package channel;

import channels.MessageHandler;

import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Stand-in for the Flutter engine's binary messenger: one end of a pair. What one end sends goes
 * to the handler that the other end registered for that channel; with none, the reply is null.
 */
public class BinaryMessenger {
    public BinaryMessenger peer;
    public final HashMap<String, MessageHandler> handlers = new HashMap<>();

    public void send(String channel, ByteBuffer message, Reply callback) {
        MessageHandler handler = peer == null ? null : peer.handlers.get(channel);
        Reply reply = callback != null ? callback : r -> { };
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.forwardBuffer(message, reply);
    }

    public void setMessageHandler(String channel, MessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The stand-in runs every handler on the caller's thread, so the queue changes nothing. */
    public void setMessageHandlerOnQueue(String channel, MessageHandler handler, Object taskQueue) {
        setMessageHandler(channel, handler);
    }
}
