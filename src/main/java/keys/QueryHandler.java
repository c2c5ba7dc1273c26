package keys;

/** The handler kept by a mode-8 DartEventSender; only its type is used. */
public interface QueryHandler {
}
