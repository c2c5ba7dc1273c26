package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle's process owner: a started count a, a resumed count b, c set
 * once paused, d once stopped, and the registry f.
 */
public class ProcessLifecycleOwner {
    public int a;
    public int b;
    public boolean c = true;
    public boolean d = true;
    public final LifecycleRegistry f = new LifecycleRegistry();
}
