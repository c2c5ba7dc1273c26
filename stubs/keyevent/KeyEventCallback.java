package keyevent;

/** Stand-in for the engine's key-event callback: told whether the UI handled the key. */
public interface KeyEventCallback {
    void onHandled(boolean handled);
}
