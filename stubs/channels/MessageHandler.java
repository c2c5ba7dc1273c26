package channels;

import java.nio.ByteBuffer;

import channel.Reply;

/** Stand-in for Flutter's binary message handler: takes one message on a channel. */
public interface MessageHandler {
    void forwardBuffer(ByteBuffer message, Reply reply);
}
