package serialization;

import java.nio.ByteBuffer;

import util.Bytes;

/** The prefixes put before a key's output: none, or a marker byte then the key id (5 bytes). */
public final class OutputPrefix {
    public static final Bytes EMPTY = new Bytes(new byte[0]);

    /** 0x01 followed by the id, big-endian. */
    public static Bytes forId(int id) {
        // Example: id 1 gives 01 00 00 00 01.
        return new Bytes(ByteBuffer.allocate(5).put((byte) 1).putInt(id).array());
    }

    /** 0x00 followed by the id, big-endian. */
    public static Bytes forLegacyId(int id) {
        // Example: id 1 gives 00 00 00 00 01.
        return new Bytes(ByteBuffer.allocate(5).put((byte) 0).putInt(id).array());
    }
}
