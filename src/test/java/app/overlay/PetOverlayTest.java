/*
 * Runs the pet overlay end to end on an 800x1600 px screen. Calls on the activity's
 * "mochi/overlay" channel and on each pet engine's "mochi/pet" channel drive PetOverlayService.
 * The test then reads window params, the window manager's views and the calls each pet engine
 * received. setUp hooks EngineHandle.onStart, so each pet engine started records "method
 * arguments" into seen. idle() advances time frame by frame, so animations, gravity and hold
 * timers run. tearDown destroys a running service, clears the hook and sends null overlay and
 * rest-on-screen-off settings.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.draralor.mochi_app.MainActivity;
import com.draralor.mochi_app.MainActivityTest.Recorder;
import com.draralor.mochi_app.PetOverlayService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.securestorage.DartEventSender;
import engine.EngineHandle;
import engine.EngineRegistry;

/** The pets' jobs through the app's own joining, on an 800x1600 px screen (density 2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class PetOverlayTest {
    /**
     * This is keyed by engine handle, and each list keeps the calls in arrival order.
     */
    private final Map<EngineHandle, List<String>> seen = new HashMap<>();
    private Application app;
    private MainActivity activity;
    private DartEventSender ui;
    private ServiceController<PetOverlayService> host;

    @Before
    public void setUp() {
        // With the Choreographer paused, frame callbacks run only as looper time is advanced,
        // which idle() does.
        ShadowChoreographer.setPaused(true);
        ShadowSettings.setCanDrawOverlays(true);
        // Answering success lets each call the service makes to a pet complete.
        EngineHandle.onStart = e -> new DartEventSender(e.ui, "mochi/pet").invokeCallback((c, r) -> {
            seen.computeIfAbsent(e, k -> new ArrayList<>()).add(c.method + " " + c.arguments);
            r.success(null);
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app = activity.getApplication();
        ui = new DartEventSender(activity.engine.ui, "mochi/overlay");
    }

    @After
    public void tearDown() {
        if (PetOverlayService.instance != null) {
            host.destroy();
        }
        EngineHandle.onStart = null;
        call("setOverlayConfig", null);
        call("setRestOnScreenOff", null);
    }

    /** Lets ms pass a frame (16 ms) at a time: one idleFor runs one animation frame. */
    private static void idle(long ms) {
        // The last step takes only the remainder: idle(40) runs steps of 16, 16 and 8 ms.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
        }
    }

    private Recorder call(String method, Object args) {
        Recorder r = new Recorder();
        ui.invokeMethod(method, args, r);
        return r;
    }

    private Recorder pet(String id, String method, Object args) {
        Recorder r = new Recorder();
        new DartEventSender(engine(id).ui, "mochi/pet").invokeMethod(method, args, r);
        return r;
    }

    private static EngineHandle engine(String id) {
        // This answers null once a pet's engine has been removed, as checked after stopOverlay and
        // after a resync.
        return EngineRegistry.getInstance().get("pet_overlay_engine-" + id);
    }

    private List<String> seen(String id) {
        // A pet that has received nothing gets an empty list here, so comparisons never meet null.
        return seen.computeIfAbsent(engine(id), k -> new ArrayList<>());
    }

    private static PetController pc(String id) {
        return PetOverlayService.instance.overlays.get(id);
    }

    private static WindowManager.LayoutParams p(String id) {
        return pc(id).params();
    }

    private static List<View> windows(PetOverlayService s) {
        // Only OverlayView windows count as pets. Other views the service adds, such as the clock,
        // are dropped.
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(s.windowManager)).getViews());
        views.removeIf(v -> !(v instanceof ui.OverlayView));
        return views;
    }

    /** Syncs pets with the service not running: the host creates it, the pets land. */
    private PetOverlayService start(String... ids) {
        // With no service running, syncPets starts it. idle(2000) covers the 600 ms wait before
        // the pets are added and lets them settle on the floor.
        call("syncPets", Map.of("petIds", List.of(ids)));
        host = Robolectric.buildService(PetOverlayService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        idle(2000);
        return host.get();
    }

    private void touch(String id, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        pc(id).overlayView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void overlayStartsOnlyWithPermissionAndStopRemovesEveryPet() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without permission, canDrawOverlay answers false and startOverlay fails with
        // NO_PERMISSION.
        assertEquals(List.of("success false", "error NO_PERMISSION"),
            List.of(call("canDrawOverlay", null).replies.get(0), call("startOverlay", null).replies.get(0)));
        assertNull(shadowOf(app).getNextStartedService());
        // The permission request opens the system overlay settings screen for this package.
        call("requestOverlayPermission", null);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, screen.getAction());
        assertEquals("package:com.draralor.mochi_app", screen.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, call("canDrawOverlay", null).value);
        assertEquals("success null", call("startOverlay", null).replies.get(0));
        host = Robolectric.buildService(PetOverlayService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        PetOverlayService s = host.get();
        // The service runs in the foreground with a notification on the "pet_overlay" channel, and
        // that channel's importance is minimal.
        assertEquals("pet_overlay", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN,
            app.getSystemService(NotificationManager.class).getNotificationChannel("pet_overlay").getImportance());
        assertEquals(true, call("isOverlayRunning", null).value);
        call("syncPets", Map.of("petIds", List.of("a", "b")));
        assertEquals(2, windows(s).size());

        // stopOverlay stops the service. Destroying it removes every pet window and pet engine.
        call("stopOverlay", null);
        assertEquals(PetOverlayService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        host.destroy();
        assertTrue(windows(s).isEmpty());
        assertNull(engine("a"));
        assertEquals(false, call("isOverlayRunning", null).value);
    }

    @Test
    public void syncPetsStartsTheServiceThenAddsBySlotAndRemovesUnlisted() {
        // A sync with no petIds starts nothing.
        call("syncPets", Map.of());
        assertNull(shadowOf(app).getNextStartedService());
        call("syncPets", Map.of("petIds", List.of("a", "b", "c")));
        host = Robolectric.buildService(PetOverlayService.class, shadowOf(app).getNextStartedService())
            .create().startCommand(0, 1);
        PetOverlayService s = host.get();
        // The sync waits 600 ms for the service to come up.
        assertTrue(s.overlays.isEmpty());
        idle(600);
        assertEquals(List.of("a", "b", "c"), new ArrayList<>(s.overlays.keySet()));
        assertEquals(Map.of("petId", "b", "slot", 1), pet("b", "getSlotConfig", null).value);
        // Pets are placed by position in the list, giving x of 100, 200 and 300 for the first,
        // second and third.
        assertEquals(List.of(100, 200, 300), List.of(p("a").x, p("b").x, p("c").x));

        PetController c = pc("c");
        // The resync keeps c's controller, destroys a's and b's engines, and adds d. The slot is
        // the index in the newest list, so d, being second, gets slot 1.
        call("syncPets", Map.of("petIds", List.of("c", "d")));
        assertEquals(List.of("c", "d"), new ArrayList<>(s.overlays.keySet()));
        assertTrue(c == pc("c") && engine("a") == null && engine("b") == null);
        assertEquals(Map.of("petId", "d", "slot", 1), pet("d", "getSlotConfig", null).value);
        assertEquals(2, windows(s).size());
    }

    @Test
    public void overlayCallsReachThePets() {
        PetOverlayService s = start("a", "b");
        seen.clear();
        // With petId set, playAction goes only to that pet. The later calls carry no petId and
        // reach every pet.
        call("playAction", Map.of("action", "wave", "text", "hi", "seconds", 3, "petId", "b"));
        call("playAction", Map.of());
        call("setMode", Map.of());
        call("reloadSkin", null);
        call("reloadState", null);
        // Missing arguments are filled in: an empty action, and mode "free".
        List<String> toAll = List.of("playAction {action=}", "setMode {mode=free}", "reloadSkin null",
            "reloadState null");
        assertEquals(toAll, seen("a"));
        assertEquals("playAction {seconds=3, action=wave, text=hi}", seen("b").get(0));
        assertEquals(toAll, seen("b").subList(1, 5));

        // dockNow docks the first pet at its nearer side; recenterPets brings it back.
        call("dockNow", null);
        idle(400);
        // Only the first pet docks, as a 52x220 tab at the left edge.
        assertEquals(List.of(0, 52, 220), List.of(p("a").x, p("a").width, p("a").height));
        assertFalse(pc("b").docked);
        call("recenterPets", null);
        idle(1500);
        assertTrue(seen("a").contains("onUndocked null"));
        // Recentering centres the 400-px-wide pets, (800 - 400) / 2 = 200. It then drops them to
        // the floor, 1600 - 440 = 1160.
        assertEquals(List.of(200, 1160, 200, 1160), List.of(p("a").x, p("a").y, p("b").x, p("b").y));

        call("setPassThrough", Map.of("enabled", true));
        // Pass-through sets FLAG_NOT_TOUCHABLE on every pet. An empty argument map clears it on
        // all of them.
        assertTrue((p("a").flags & p("b").flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        call("setPassThrough", Map.of());
        assertEquals(0, (p("a").flags | p("b").flags) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        seen.clear();
        // With the option off, the screen-off broadcast sends nothing. With empty arguments, each
        // pet gets exactly one onScreenOff.
        call("setRestOnScreenOff", Map.of("enabled", false));
        screenOff();
        call("setRestOnScreenOff", Map.of());
        screenOff();
        assertEquals(List.of("onScreenOff null"), seen("a"));
        assertEquals(List.of("onScreenOff null"), seen("b"));
    }

    @Test
    public void settingsApplyOnceTheServiceRunsAndMissingOnesFallBack() {
        // Settings sent before the service runs are stored. Until the service starts,
        // getOverlayConfig reports the fallback values.
        call("setOverlayConfig", Map.of("scale", 0.5, "physics", false, "dockMode", "ball", "orbitScale", 2.0,
            "dockTabScale", 0.5, "ballSizeScale", 1.5, "longHoldMs", 100));
        assertEquals(Map.of("scale", -1.0, "physics", true, "dockMode", ""), call("getOverlayConfig", null).value);
        start("a");
        assertEquals(Map.of("scale", 0.5, "physics", false, "dockMode", "ball"), call("getOverlayConfig", null).value);
        // Half size, and without physics it stays where it started.
        assertEquals(List.of(300, 400, 200, 220), List.of(p("a").x, p("a").y, p("a").width, p("a").height));
        call("dockNow", null);
        idle(400);
        // A ball dock with ballSizeScale 1.5 gives a 390-px square at 800 - 390 = 410, on the
        // right side (side 1).
        assertEquals(List.of(410, 390, 390), List.of(p("a").x, p("a").width, p("a").height));
        assertTrue(seen("a").contains("onDocked {mode=ball, side=1, orbitScale=2.0}"));
        call("recenterPets", null);
        pet("a", "menuAction", Map.of("action", "dockNow"));
        idle(400);
        // A tab dock at scale 0.5 is half the 52x220 tab, so 26x110 at 800 - 26 = 774.
        assertEquals(List.of(774, 26, 110), List.of(p("a").x, p("a").width, p("a").height));

        // The hold time of 100 ms is raised to 300: holding a docked pet undocks it into the menu.
        touch("a", MotionEvent.ACTION_DOWN, 10, 10);
        // No menu after 290 ms, but a menu after 310 ms, shows the hold threshold is 300.
        idle(290);
        assertFalse(pc("a").menuOpen);
        idle(20);
        assertTrue(pc("a").menuOpen && !pc("a").docked);

        call("setOverlayConfig", Map.of("longHoldMs", 9000));
        // Keys missing from this config fall back to scale 1.0, physics on and dock mode "tab".
        assertEquals(Map.of("scale", 1.0, "physics", true, "dockMode", "tab"), call("getOverlayConfig", null).value);
        assertEquals(5000L, PetOverlayService.defaultFrameDelayMs);
    }

    @Test
    public void petChannelWalksClimbsOrbitsAndResizesThePet() {
        start("a");
        seen.clear();
        // Walking at speed 120 for 500 ms moves about 60 px from x 200, so x is near 260.
        pet("a", "walkStart", Map.of("speed", 120));
        idle(500);
        int x = p("a").x;
        assertTrue(x > 250 && x < 270);
        pet("a", "walkStop", null);
        idle(500);
        assertEquals(x, p("a").x);
        pet("a", "walkStart", Map.of("dir", 1, "speed", 600));
        idle(500);
        // At speed 600, the walk would pass x 500. It stops at 800 - 400 = 400, the right edge.
        assertEquals(400, p("a").x);
        // A climb up from the floor ends only at the top.
        pet("a", "climbStart", Map.of("speed", 700));
        // Climbing at 700 from y 1160 needs about 1.66 s, so 1900 ms reaches the top.
        idle(1900);
        assertEquals(0, p("a").y);
        pet("a", "climbStart", Map.of("dir", 1));
        idle(500);
        assertTrue(p("a").y > 25 && p("a").y < 40);
        pet("a", "climbStop", null);
        // After climbStop, gravity takes the pet back to the floor, y 1160.
        idle(1500);
        assertEquals(1160, p("a").y);
        assertEquals(List.of("onEdge null", "onClimbEnd {edge=top}", "onGravityStart null"), seen("a"));

        pet("a", "orbitStart", null);
        idle(1000);
        // While orbiting, the pet leaves the floor. orbitStop lets it fall back.
        assertTrue(p("a").y < 1000);
        pet("a", "orbitStop", null);
        idle(1500);
        assertEquals(1160, p("a").y);
        assertTrue(seen("a").containsAll(List.of("onOrbitStart null", "onOrbitStop null")));

        x = p("a").x;
        pet("a", "dragChat", Map.of("dx", -30, "dy", -50));
        // dragChat offsets are doubled at density 2: dx -30 gives x - 60, and dy -50 gives 1160 -
        // 100 = 1060.
        assertEquals(List.of(x - 60, 1060), List.of(p("a").x, p("a").y));
        pet("a", "dragChat", Map.of("dx", -1000));
        // A large dx stops at x 0, and with no dy, y keeps its value.
        assertEquals(List.of(0, 1060), List.of(p("a").x, p("a").y));
        pet("a", "tapPanel", Map.of("open", true));
        // Opening the panel keeps the bottom edge: 844 + 656 = 1060 + 440 = 1500.
        assertEquals(List.of(0, 844, 560, 656), List.of(p("a").x, p("a").y, p("a").width, p("a").height));
        pet("a", "tapPanel", Map.of());
        assertEquals(List.of(0, 1060, 400, 440), List.of(p("a").x, p("a").y, p("a").width, p("a").height));
        // An unknown pet method answers notImplemented.
        assertEquals("notImplemented", pet("a", "noSuchCall", null).replies.get(0));
    }

    @Test
    public void menuActionsDoWhatTheySay() throws Exception {
        PetOverlayService s = start("a", "b");
        seen.clear();
        menu("a", "orbitBall");
        idle(400);
        // The orbit ball lands on the left side (side -1) as a 260x260 square at x 0.
        assertEquals(List.of(0, 260, 260), List.of(p("a").x, p("a").width, p("a").height));
        menu("a", "dockToggle");
        // dockToggle cycles the dock mode, here from "ball" to "off" and then to "tab".
        assertEquals("off", ((Map<?, ?>) call("getOverlayConfig", null).value).get("dockMode"));
        menu("a", "dockToggle");
        assertEquals(List.of("onDocked {mode=ball, side=-1, orbitScale=1.0}", "onDockModeChanged {dockMode=off}",
            "onDockModeChanged {dockMode=tab}"), seen("a"));

        menu("b", "orbitScreen");
        idle(500);
        // Screen orbit carries pet b right. freeRoam ends the orbit and lets it fall to the floor.
        assertTrue(p("b").x > 300);
        menu("b", "freeRoam");
        idle(1500);
        assertEquals(1160, p("b").y);
        assertTrue(seen("b").containsAll(List.of("onOrbitStart null", "onOrbitStop null")));

        menu("b", "openApp");
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        pet("b", "menuAction", Map.of("action", "openTab", "tab", "memo"));
        // openTab starts an activity with the tab in the "open_tab" extra.
        assertEquals("memo", shadowOf(app).getNextStartedActivity().getStringExtra("open_tab"));
        menu("b", "clockToggle");
        // clockToggle stores clockEnabled in the "mochi_overlay" preferences.
        assertTrue(s.getSharedPreferences("mochi_overlay", 0).getBoolean("clockEnabled", false));

        // The chat opens from the menu and keeps its size.
        touch("b", MotionEvent.ACTION_DOWN, 10, 10);
        idle(1010);
        menu("b", "openChat");
        idle(500);
        // The chat window is 688x720, centred across (56 + 688 + 56 = 800), with its bottom at
        // 1160. It can take focus.
        assertEquals(List.of(56, 440, 688, 720), List.of(p("b").x, p("b").y, p("b").width, p("b").height));
        assertEquals(0, p("b").flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        menu("b", "closeChat");
        idle(1500);
        assertEquals(List.of(1160, 400, 440), List.of(p("b").y, p("b").width, p("b").height));
        // Closing the chat restores the 400x440 pet on the floor and makes it unfocusable again.
        assertTrue((p("b").flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

        // The menu's passThrough toggles FLAG_NOT_TOUCHABLE on every pet, not only the one whose
        // menu was used.
        menu("b", "passThrough");
        assertTrue((p("a").flags & p("b").flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        menu("b", "passThrough");
        assertEquals(0, (p("a").flags | p("b").flags) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        // The memo is trimmed, and its inner line break and no-break space become single spaces:
        // it is saved as "buy milk" plus a newline. The blank memo adds nothing.
        pet("b", "menuAction", Map.of("action", "quickMemo", "text", " buy\nmilk\u00a0"));
        pet("b", "menuAction", Map.of("action", "quickMemo", "text", " "));
        menu("b", "quietOnce");
        menu("b", "dockNow");
        // A menuAction with no action still answers success with null.
        assertEquals("success null", pet("b", "menuAction", Map.of()).replies.get(0));
        idle(400);
        assertEquals("buy milk\n", new String(java.nio.file.Files.readAllBytes(
            new java.io.File(s.getFilesDir().getParent(), "app_flutter/mochi/memos_pending.txt").toPath())));
        assertEquals(List.of(0, 52, 220), List.of(p("b").x, p("b").width, p("b").height));
        assertTrue(seen("b").containsAll(List.of("onChatOpen null", "setMode {mode=quiet}",
            "onDocked {mode=tab, side=-1, orbitScale=1.0}")));

        touch("a", MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for 1010 ms opens the menu, and close returns the pet to 400x440.
        idle(1010);
        menu("a", "close");
        idle(400);
        assertEquals(List.of(400, 440), List.of(p("a").width, p("a").height));
        assertTrue(seen("a").containsAll(List.of("onMenuOpen {petId=a}", "onMenuClose null")));

        menu("b", "hide");
        // Hiding one pet removes only its window, and the service keeps running. Hiding the last
        // pet makes the service stop itself.
        assertEquals(List.of("a"), new ArrayList<>(s.overlays.keySet()));
        assertEquals(1, windows(s).size());
        assertFalse(shadowOf(s).isStoppedBySelf());
        menu("a", "hide");
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    private void menu(String id, String action) {
        pet(id, "menuAction", Map.of("action", action));
    }

    @Test
    public void touchTapsDragsFlingsDocksHoldsAndPinches() {
        start("a");
        seen.clear();
        touch("a", MotionEvent.ACTION_DOWN, 300, 1000);
        touch("a", MotionEvent.ACTION_UP, 300, 1000);
        // A tap reports onDragStart first and then onTap.
        assertEquals(List.of("onDragStart null", "onTap null"), seen("a"));

        // A drag moves the window; a slow release lets it fall back onto the floor.
        touch("a", MotionEvent.ACTION_DOWN, 300, 1000);
        idle(50);
        touch("a", MotionEvent.ACTION_MOVE, 300, 700);
        // Moving the finger 300 px up moves the window the same way, from 1160 to 860, while x
        // stays 200.
        assertEquals(List.of(200, 860), List.of(p("a").x, p("a").y));
        idle(300);
        // The repeated move after 300 ms at the same spot makes the release slow, so no fling
        // follows.
        touch("a", MotionEvent.ACTION_MOVE, 300, 700);
        touch("a", MotionEvent.ACTION_UP, 300, 700);
        idle(100);
        assertTrue(p("a").y > 860);
        idle(1500);
        assertEquals(1160, p("a").y);

        // A fast flick up flings the pet up before gravity brings it back.
        touch("a", MotionEvent.ACTION_DOWN, 300, 1000);
        idle(16);
        // Two 50-px moves, 16 ms apart, make a fast upward flick.
        touch("a", MotionEvent.ACTION_MOVE, 300, 950);
        idle(16);
        touch("a", MotionEvent.ACTION_MOVE, 300, 900);
        touch("a", MotionEvent.ACTION_UP, 300, 900);
        idle(100);
        assertTrue(p("a").y < 1060);
        idle(2500);
        assertEquals(1160, p("a").y);

        touch("a", MotionEvent.ACTION_DOWN, 300, 1000);
        idle(16);
        // Dragging 200 px left brings x from 200 to 0, at the left edge.
        touch("a", MotionEvent.ACTION_MOVE, 100, 1000);
        idle(500);
        // Released near the left edge: a tab docks there; a tap undocks it.
        touch("a", MotionEvent.ACTION_MOVE, 100, 1000);
        touch("a", MotionEvent.ACTION_UP, 100, 1000);
        idle(800);
        assertEquals(List.of(0, 52, 220), List.of(p("a").x, p("a").width, p("a").height));
        seen.clear();
        touch("a", MotionEvent.ACTION_DOWN, 10, 10);
        touch("a", MotionEvent.ACTION_UP, 10, 10);
        idle(1500);
        // A tap on the docked tab undocks it to the floor at x 0.
        assertEquals(List.of(0, 1160, 400, 440), List.of(p("a").x, p("a").y, p("a").width, p("a").height));
        assertEquals(List.of("onUndocked null"), seen("a"));

        // Holding opens the menu, centred.
        touch("a", MotionEvent.ACTION_DOWN, 300, 1000);
        idle(990);
        assertFalse(pc("a").menuOpen);
        idle(20);
        // The menu window is centred: (800 - 640) / 2 = 80 and (1600 - 860) / 2 = 370.
        assertEquals(List.of(80, 370, 640, 860), List.of(p("a").x, p("a").y, p("a").width, p("a").height));
        pet("a", "menuAction", Map.of("action", "close"));
        idle(1500);
        // An orbit started while the finger holds stops when the menu opens.
        touch("a", MotionEvent.ACTION_DOWN, 300, 1000);
        pet("a", "orbitStart", null);
        idle(1500);
        // The orbit ends when the hold opens the menu, which keeps its centred place.
        assertEquals(List.of(80, 370, 640, 860), List.of(p("a").x, p("a").y, p("a").width, p("a").height));
        assertTrue(seen("a").contains("onOrbitStop null"));
        pet("a", "menuAction", Map.of("action", "close"));
        idle(1500);

        // A pinch from 100 to 150 px scales by 1.5, and no further than 2.
        touch("a", MotionEvent.ACTION_DOWN, 100, 100);
        // ACTION_POINTER_DOWN is combined with pointer index 1, shifted into the action's index
        // bits.
        pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        pinch(MotionEvent.ACTION_MOVE, 150);
        // A spread of 150 against 100 scales by 1.5: 400x440 becomes 600x660.
        assertEquals(List.of(600, 660), List.of(p("a").width, p("a").height));
        pinch(MotionEvent.ACTION_MOVE, 1000);
        // A spread of 1000 would scale by 10, but the scale stops at 2.0.
        assertEquals(2.0, ((Map<?, ?>) call("getOverlayConfig", null).value).get("scale"));
        assertTrue(seen("a").containsAll(List.of("onScaleChanged {scale=1.5}", "onScaleChanged {scale=2.0}")));
    }

    private void pinch(int action, float spread) {
        long now = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(),
            new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[1].id = 1;
        props[0].id = 0;
        coords[0].x = 100;
        // Both pointers sit at y 0, so spread is exactly the distance between them.
        coords[1].x = 100 + spread;
        pc("a").overlayView.dispatchTouchEvent(
            MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private void screenOff() {
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        // The screen-off intent is handed straight to each receiver registered for it.
        for (android.content.BroadcastReceiver r : shadowOf(app).getReceiversForIntent(off)) {
            r.onReceive(app, off);
        }
    }
}
