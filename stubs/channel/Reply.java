package channel;

/** Stand-in for the Flutter engine's reply callback: receives the answer to a message. */
public interface Reply {
    void reply(Object reply);
}
