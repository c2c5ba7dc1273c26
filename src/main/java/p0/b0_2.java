package p0;

/** A source of key material; the caller hands one in. */
public interface b0_2 {
    Object a();
}
