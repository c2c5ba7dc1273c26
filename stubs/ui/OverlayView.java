package ui;

import android.content.Context;
import android.widget.FrameLayout;

import engine.EngineHandle;

/** Stand-in for the view a Flutter engine draws in; here it draws nothing. */
public class OverlayView extends FrameLayout {
    public EngineHandle engine;

    public OverlayView(Context context, EngineHandle engine) {
        super(context);
        this.engine = engine;
    }

    /** Lets go of the engine; the view stops showing it. */
    public void detach() {
        this.engine = null;
    }
}
