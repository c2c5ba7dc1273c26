package engine;

import android.content.Context;

import java.util.function.Consumer;

import channel.BinaryMessenger;
import io.flutter.embedding.engine.FlutterJNI;

/**
 * Stand-in for one Flutter engine. No Dart UI runs here: {@link #messenger} is the app's end of
 * the engine's channels and {@link #ui} the other end, where the UI's side (a test, or the
 * launcher in example/) answers and listens.
 */
public final class EngineHandle {
    /** Told of every engine when it starts, so that a UI's side can attach to it. */
    public static Consumer<EngineHandle> onStart;

    public final BinaryMessenger messenger = new BinaryMessenger();
    public final BinaryMessenger ui = new BinaryMessenger();
    public final FlutterJNI flutterJni = new FlutterJNI();
    public final Context context;
    public boolean destroyed;

    public EngineHandle(Context context) {
        this.context = context;
        messenger.peer = ui;
        ui.peer = messenger;
        if (onStart != null) {
            onStart.accept(this);
        }
    }

    public void destroy() {
        destroyed = true;
        messenger.handlers.clear();
        ui.handlers.clear();
    }
}
