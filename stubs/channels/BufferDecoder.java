package channels;

import java.nio.ByteBuffer;

/** Stand-in for the engine's buffer decoder: reads a message's bytes out of its buffer. */
public final class BufferDecoder {
    public static final BufferDecoder INSTANCE = new BufferDecoder();

    public static byte[] decode(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return bytes;
    }
}
