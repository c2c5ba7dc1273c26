package serialization;

/** A serialized key. Only the class is used, as the class half of a key parser's ParserIndex. */
public final class KeyRecord {
}
