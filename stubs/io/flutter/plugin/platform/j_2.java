package io.flutter.plugin.platform;

/** Stand-in for the engine's platform-view surface; e(flag) sets whether it is shown. */
public class j_2 {
    public boolean shown = true;

    public void e(boolean show) {
        shown = show;
    }
}
