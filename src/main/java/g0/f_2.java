package g0;

/** A content type; the caller hands one in. */
public interface f_2 {
    Object a();
}
