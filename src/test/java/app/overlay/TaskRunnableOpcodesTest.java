/*
 * Drives TaskRunnable, which takes a target object and an integer code and, on run(), performs the
 * action that code selects on that target. Each test puts a target in a known state, runs one or
 * more codes and checks the visible effect: lifecycle events sent, queued work run or held back,
 * executor posts, engine preparation, stream draining, and the reply for a code with no action of
 * its own.
 */
package app.overlay;

import static androidx.lifecycle.Lifecycle.Event.*;
import static org.junit.Assert.*;

import actions.ActionQueue;
import androidx.lifecycle.ProcessLifecycleOwner;
import com.draralor.mochi_app.MainActivityTest.Recorder;
import dispatch.SerialExecutor;
import engine.EngineHandle;
import java.io.ByteArrayInputStream;
import java.util.*;
import messaging.QueuedAction;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import startup.EngineStartup;
import tasks.PendingCall;

@RunWith(RobolectricTestRunner.class)
public class TaskRunnableOpcodesTest {
    /**
     * Sets the counters and sent flags of a fresh owner, then runs code 4 so the events it
     * dispatches land in the owner's registry.
     */
    private static ProcessLifecycleOwner owner(int started, int resumed) {
        ProcessLifecycleOwner owner = new ProcessLifecycleOwner();
        owner.startedCounter = started;
        owner.resumedCounter = resumed;
        owner.pauseSent = false;
        owner.stopSent = false;
        new TaskRunnable(owner, 4).run();
        return owner;
    }

    @Test
    public void lifecycleStopsOnlyAfterPause() {
        // With nothing started or resumed, code 4 sends pause and then stop; one started activity
        // stops it at pause, and a resumed one suppresses both.
        ProcessLifecycleOwner idle = owner(0, 0);
        assertEquals(List.of(ON_PAUSE, ON_STOP), idle.registry.events);
        assertTrue(idle.stopSent);
        ProcessLifecycleOwner started = owner(1, 0);
        assertEquals(List.of(ON_PAUSE), started.registry.events);
        assertFalse(started.stopSent);
        assertEquals(List.of(), owner(0, 1).registry.events);
    }

    @Test
    public void queuedWorkRunsInOrder() {
        List<String> ran = new ArrayList<>();
        new TaskRunnable(new PendingCall(() -> ran.add("5")), 5).run();
        new TaskRunnable(new PendingCall(() -> ran.add("7")), 7).run();

        // Code 6 runs pending actions in order and stops once one sets a blocker, leaving the rest
        // queued; clearing the blocker lets a second run finish.
        ActionQueue queue = new ActionQueue();
        queue.pendingActions.add(new QueuedAction(() -> ran.add("a")));
        queue.pendingActions.add(new QueuedAction(() -> {
            ran.add("b");
            queue.blocker = "b";
        }));
        QueuedAction last = new QueuedAction(() -> ran.add("c"));
        queue.pendingActions.add(last);
        new TaskRunnable(queue, 6).run();
        assertEquals(List.of(last), queue.pendingActions);
        queue.blocker = null;
        new TaskRunnable(queue, 6).run();
        assertTrue(queue.pendingActions.isEmpty());

        List<Runnable> posted = new ArrayList<>();
        SerialExecutor serial = new SerialExecutor(posted::add);
        serial.queue.add((Runnable) () -> ran.add("1"));
        serial.queue.add((Runnable) () -> ran.add("2"));
        // Code 8 posts one drain task instead of running work itself; running that task runs both
        // queued items without posting again.
        new TaskRunnable(serial, 8).run();
        assertEquals(1, posted.size());
        posted.get(0).run();
        assertEquals(1, posted.size());
        // With the running flag already set, code 8 leaves the new item unrun, as the final order
        // check shows.
        serial.running.set(true);
        serial.queue.add((Runnable) () -> ran.add("3"));
        new TaskRunnable(serial, 8).run();
        assertEquals(List.of("5", "7", "a", "b", "c", "1", "2"), ran);
    }

    @Test
    public void engineCallsAndTheDefault() {
        io.flutter.plugin.platform.j_2 view = new io.flutter.plugin.platform.j_2();
        new TaskRunnable(view, 9).run();
        assertFalse(view.shown);
        EngineHandle engine = new EngineHandle(RuntimeEnvironment.getApplication());
        new TaskRunnable(new EngineStartup(engine), 10).run();
        assertTrue(engine.flutterJni.fontManagerPrefetched);
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[20000]);
        new TaskRunnable(stream, 11).run();
        assertEquals(0, stream.available());
        Recorder result = new Recorder();
        // Code 12 has no action for this target and answers notImplemented.
        new TaskRunnable(result, 12).run();
        assertEquals(List.of("notImplemented"), result.replies);
    }
}
