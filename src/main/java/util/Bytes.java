package util;

/** A byte array held as a value. */
public final class Bytes {
    public final byte[] array;

    public Bytes(byte[] array) {
        // Keeps the caller's array itself, so later changes to it show through here.
        this.array = array;
    }
}
