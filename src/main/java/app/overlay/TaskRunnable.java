/*
 * Packs many small jobs into one Runnable type by switching on an opcode fixed at construction.
 * The payload is cast to a different type for each opcode, so a mismatched pair fails with
 * ClassCastException when run. Jobs include pushing the pet list to the service, timing a TCP
 * connect for the clock's latency line, toggling the clock after a long press, emitting process
 * pause and stop events, draining queued actions and running one step of a serial executor.
 */
package app.overlay;

import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.draralor.mochi_app.PetOverlayService;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.tika.parser.external.ExternalParser;

import actions.ActionQueue;
import channel.MethodResult;
import dispatch.SerialExecutor;
import messaging.QueuedAction;
import startup.EngineStartup;
import resources.CloseUtil;
import tasks.PendingCall;

public final class TaskRunnable implements Runnable {
    public final int opcode;
    public final Object payload;

    public TaskRunnable(Object payload, int opcode) {
        this.opcode = opcode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (opcode) {
            case 0:
                // If the service is not running, this pet list is dropped.
                ArrayList pets = (ArrayList) payload;
                PetOverlayService service = PetOverlayService.instance;
                if (service != null) {
                    service.syncPets(pets);
                    return;
                }
                return;
            case 1:
                ClockOverlay clockOverlay = (ClockOverlay) payload;
                // Taken before connecting so latencyMs measures connect time in milliseconds,
                // excluding socket creation overhead only.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                try {
                    Socket socket = new Socket();
                    try {
                        // The connect can block for up to 2000 ms on port 443, so this opcode has
                        // to run off the main thread.
                        socket.connect(new InetSocketAddress(clockOverlay.probeHost, 443), 2000);
                    } catch (Throwable error) {
                        // The socket is closed before rethrowing, so an exception such as a
                        // timeout or unknown host reaches the outer catch and sets -1.
                        CloseUtil.closeFinally(socket, error);
                        throw error;
                    }
                    socket.close();
                    // Example: a connect that takes 35 ms stores 35, and the clock then shows a
                    // 35ms latency line.
                    clockOverlay.latencyMs = SystemClock.elapsedRealtime() - elapsedRealtime;
                    return;
                } catch (Exception e) {
                    clockOverlay.latencyMs = -1L;
                    return;
                }
            case 2:
                ((PetOverlayService) payload).toggleClock();
                return;
            case 3:
                ((PetIdleTask) payload).perform();
                return;
            case 4:
                ProcessLifecycleOwner lifecycleOwner = (ProcessLifecycleOwner) payload;
                LifecycleRegistry lifecycleRegistry = lifecycleOwner.registry;
                // Pause is dispatched only when the resumed counter has dropped to zero, and
                // pauseSent records that it happened so stop can follow.
                if (lifecycleOwner.resumedCounter == 0) {
                    lifecycleOwner.pauseSent = true;
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // Stop requires both a zero started counter and a prior pause, so ON_STOP never
                // precedes ON_PAUSE.
                if (lifecycleOwner.startedCounter == 0 && lifecycleOwner.pauseSent) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    lifecycleOwner.stopSent = true;
                    return;
                }
                return;
            case 5:
                ((PendingCall) payload).target.fire();
                return;
            case 6:
                ActionQueue actionQueue = (ActionQueue) payload;
                ArrayList pendingActions = actionQueue.pendingActions;
                // Actions run front first until the queue empties or a blocker is set. Each action
                // is removed only after it runs, so one that throws stays at the head of the
                // queue.
                while (!pendingActions.isEmpty() && actionQueue.blocker == null) {
                    ((QueuedAction) pendingActions.get(0)).runnable.run();
                    pendingActions.remove(0);
                }
                return;
            case 7:
                ((PendingCall) payload).target.fire();
                return;
            case 8:
                SerialExecutor serialExecutor = (SerialExecutor) payload;
                Executor executor = serialExecutor.executor;
                ConcurrentLinkedQueue taskQueue = serialExecutor.queue;
                AtomicBoolean running = serialExecutor.running;
                // Only one step runs at a time. A step that finds running already set returns at
                // once, leaving the running step's finally block to schedule more work.
                if (running.compareAndSet(false, true)) {
                    try {
                        Runnable runnable = (Runnable) taskQueue.poll();
                        if (runnable != null) {
                            runnable.run();
                        }
                        return;
                    } finally {
                        // The flag is cleared before the queue is checked, and each step runs at
                        // most one task. Any remaining tasks become a fresh step on the executor,
                        // which keeps tasks in queue order.
                        running.set(false);
                        if (!taskQueue.isEmpty()) {
                            executor.execute(new TaskRunnable(serialExecutor, 8));
                        }
                    }
                } else {
                    return;
                }
            case 9:
                ((io.flutter.plugin.platform.j_2) payload).e(false);
                return;
            case 10:
                ((EngineStartup) payload).engine.flutterJni.prefetchDefaultFontManager();
                return;
            case 11:
                ExternalParser.ignoreStream((InputStream) payload);
                return;
            // Any opcode above 11 falls through here, so the payload must then be a MethodResult.
            default:
                ((MethodResult) payload).notImplemented();
                return;
        }
    }
}
