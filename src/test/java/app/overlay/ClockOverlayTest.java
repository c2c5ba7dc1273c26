/*
 * Drives the floating clock of PetOverlayService, both through the "mochi/overlay" channel of
 * MainActivity's engine and by calling applyClockConfig directly. setUp grants overlay permission
 * and builds the activity. start() builds and starts the service through its controller, and
 * tearDown destroys whatever start() created. call() sends one channel method and returns the
 * value a Recorder caught. tick() advances the main looper and reads the clock's text, so each
 * check first moves time and then inspects the view.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.draralor.mochi_app.MainActivity;
import com.draralor.mochi_app.MainActivityTest.Recorder;
import com.draralor.mochi_app.PetOverlayService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import app.securestorage.DartEventSender;
import engine.EngineRegistry;

@RunWith(RobolectricTestRunner.class)
public class ClockOverlayTest {
    MainActivity activity;
    DartEventSender ui;
    ServiceController<PetOverlayService> host;

    @Before
    public void setUp() {
        ShadowSettings.setCanDrawOverlays(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every call() goes through this sender on the activity engine's "mochi/overlay" channel.
        ui = new DartEventSender(activity.engine.ui, "mochi/overlay");
    }

    @After
    public void tearDown() {
        if (host != null) host.destroy();
    }

    PetOverlayService start() {
        // startCommand(0, 1) delivers the start with no flags and start id 1.
        host = Robolectric.buildService(PetOverlayService.class, new Intent()).create().startCommand(0, 1);
        return host.get();
    }

    Object call(String method, Object args) {
        Recorder r = new Recorder();
        ui.invokeMethod(method, args, r);
        return r.value;
    }

    String tick(long ms) {
        // idleFor runs every main-looper task due within ms. The clock text only changes through
        // such posted tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return PetOverlayService.instance.clock.view.getText().toString();
    }

    static void touch(TextView v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain with x and y builds a single-pointer event, and down time equals
        // event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    @Test
    public void clockConfigStartsServiceAndClockShows() {
        // Map.of builds an immutable map. Map equality compares value types too, so the Long -1
        // and the Double 2.0 must come back with the same types.
        Map<String, Object> cfg = Map.of("enabled", true, "showMs", false, "targetMsOfDay", -1L,
            "scale", 2.0, "probeEnabled", false, "probeHost", "127.0.0.1");
        // Without overlay permission, clockConfig starts no service.
        ShadowSettings.setCanDrawOverlays(false);
        call("clockConfig", cfg);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        call("clockConfig", cfg);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(PetOverlayService.class.getName(), started.getComponent().getClassName());
        // The service is built from the very intent that clockConfig started.
        host = Robolectric.buildService(PetOverlayService.class, started).create().startCommand(0, 1);
        // With showMs false and targetMsOfDay -1, the whole text is a single HH:MM:SS line, with
        // no countdown line.
        assertTrue(tick(800).matches("\\d\\d:\\d\\d:\\d\\d"));
        // getClockConfig echoes all six values exactly as they were sent.
        assertEquals(cfg, call("getClockConfig", null));
    }

    @Test
    public void countdownTurnsRedAndGreetsOnceAtTarget() {
        PetOverlayService s = start();
        s.syncPets(List.of("p"));
        List<Object> greets = new ArrayList<>();
        // This records each call that reaches pet "p"'s engine on "mochi/pet" and answers success,
        // so the greeting can be checked below.
        new DartEventSender(EngineRegistry.getInstance().get("pet_overlay_engine-p").ui, "mochi/pet")
            .invokeCallback((c, r) -> { greets.add(List.of(c.method, c.arguments)); r.success(null); });
        Calendar c = Calendar.getInstance();
        long t = c.getTimeInMillis();
        // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND. Zeroing them
        // gives local midnight, so now is the number of milliseconds since midnight.
        c.set(11, 0); c.set(12, 0); c.set(13, 0); c.set(14, 0);
        long now = t - c.getTimeInMillis();
        // A target 5 s ahead with showMs true adds a countdown line with milliseconds. After 40
        // ms, 3 to 5 seconds remain, and the text turns red (0xFFFF5252).
        s.applyClockConfig(true, true, now + 5000, 1f, false, "");
        assertTrue(tick(40).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}\n倒计时 00:00:0[3-5]\\.\\d{3}"));
        assertEquals(0xFFFF5252, s.clock.view.getCurrentTextColor());
        // floorMod wraps a target two minutes back into one day. For example, now = 60000 gives
        // 86340000. The countdown then runs to the next day and reads about 23:58, and the colour
        // is -1 (opaque white).
        s.applyClockConfig(true, false, Math.floorMod(now - 120000, 86400000L), 1f, false, "");
        assertTrue(tick(40).matches(".*\n倒计时 23:5[78]:\\d\\d"));
        assertEquals(-1, s.clock.view.getCurrentTextColor());
        s.applyClockConfig(true, false, now, 1f, false, "");
        // A target equal to now shows the arrival text in red.
        assertTrue(tick(100).endsWith("\n到点了！！"));
        assertEquals(0xFFFF5252, s.clock.view.getCurrentTextColor());
        // Across all 100 ms of ticks, the pet receives exactly one greet call.
        assertEquals(List.of(List.of("playAction", Map.of("action", "greet", "text", "到点了！冲！", "seconds", 8))), greets);
    }

    @Test
    public void dragStoresPlaceHoldAndPetMenuToggle() {
        PetOverlayService s = start();
        call("clockConfig", Map.of("enabled", true));
        TextView v = s.clock.view;
        int x = s.clock.params.x, y = s.clock.params.y;
        // The drag moves the clock by 30, 40 px. Restarting the service shows that the new place
        // survives a fresh service instance.
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_MOVE, 30, 40);
        touch(v, MotionEvent.ACTION_UP, 30, 40);
        host.destroy();
        s = start();
        assertEquals(List.of(x + 30, y + 40), List.of(s.clock.params.x, s.clock.params.y));
        touch(s.clock.view, MotionEvent.ACTION_DOWN, 0, 0);
        // Holding the clock for 800 ms removes its view and stores enabled as false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertNull(s.clock.view);
        assertEquals(false, ((Map<?, ?>) call("getClockConfig", null)).get("enabled"));
        s.syncPets(List.of("p"));
        new DartEventSender(EngineRegistry.getInstance().get("pet_overlay_engine-p").ui, "mochi/pet")
            .invokeMethod("menuAction", Map.of("action", "clockToggle"), new Recorder());
        assertTrue(s.clock.view != null);
    }

    @Test
    public void probeShowsConnectTimeOrTimeout() throws Exception {
        PetOverlayService s = start();
        try (ServerSocket server = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
            s.applyClockConfig(true, false, -1, 1f, true, "127.0.0.1");
            // This polls every 20 ms, for up to about 2 s, until the probe has recorded a latency.
            for (int i = 0; i < 100 && s.clock.latencyMs < 0; i++) Thread.sleep(20);
            assertTrue(tick(40).matches(".*\n延迟 \\d+ms"));
        }
        // After the listener closes, a TaskRunnable over the clock with 1 is run directly. The
        // latency line then reads the timeout text.
        new TaskRunnable(s.clock, 1).run();
        assertTrue(tick(40).endsWith("\n延迟 超时"));
    }
}
