package androidx.lifecycle;

/**
 * Stand-in for androidx.lifecycle's process owner: the started and resumed counters, whether pause
 * and stop were sent, and the registry.
 */
public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
