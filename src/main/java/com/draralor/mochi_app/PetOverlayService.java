package com.draralor.mochi_app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.overlay.ClockOverlay;
import app.overlay.NotificationFactory;
import app.overlay.OverlayReceiver;
import app.overlay.PetController;
import app.overlay.PetMethodHandler;
import app.overlay.PetTouchListener;
import app.overlay.SurfaceFactory;
import app.securestorage.DartEventSender;
import engine.EngineHandle;
import engine.EngineRegistry;
import ui.OverlayView;

/**
 * Foreground service that keeps the pets (one engine and one overlay window each) and the clock
 * overlay on screen. The static defaults outlive the service and seed its fields when it starts.
 */
public final class PetOverlayService extends Service {
    /** The running service, or null when it is not running. */
    public static PetOverlayService instance = null;

    /**
     * Set before the service starts; onCreate copies them into the instance fields.
     */
    public static float defaultPetScale = 1.0f;
    public static boolean defaultPhysicsEnabled = true;
    public static String defaultDockMode = "tab";
    /** The "rest on screen off" setting. */
    public static boolean defaultTouchEnabled = true;
    public static float defaultOrbitScale = 1.0f;
    public static float defaultSpriteScale = 1.0f;
    public static float defaultSpriteHeightScale = 1.0f;
    /** The long-hold time in ms before a press opens the menu. */
    public static long defaultFrameDelayMs = 1000L;

    public WindowManager windowManager;
    /** Pets by id, in the order they were added. */
    public final LinkedHashMap<String, PetController> overlays = new LinkedHashMap<>();
    public float petScale = 1.0f;
    public boolean physicsEnabled = true;
    public String dockMode = "tab";
    /** False while the pets let touches pass through to the apps below. */
    public boolean interactive = true;
    /** Whether the pets rest when the screen goes off. */
    public boolean touchEnabled = true;

    public ClockOverlay clock;
    public OverlayReceiver receiver;
    public Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Stored as well, so that getOverlayConfig gives back the settings the service runs with.
        applyPetSettings(defaultPetScale, defaultPhysicsEnabled, defaultDockMode);
        touchEnabled = defaultTouchEnabled;
        // Pets always start taking touches, whatever pass-through was set before.
        interactive = true;

        getSystemService(NotificationManager.class)
            .createNotificationChannel(NotificationFactory.createOverlayChannel());
        notification = NotificationFactory.createOverlayNotificationBuilder(this)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Mochi")
            .setContentText("宠物运行中")
            .setOngoing(true)
            .build();
        // Comes early in onCreate, because a service started with startForegroundService must call
        // startForeground soon.
        SurfaceFactory.startForegroundCompat(this, notification);

        receiver = new OverlayReceiver(this);
        NotificationFactory.registerOverlayReceiver(this, receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        clock = new ClockOverlay(this);
        // Needs clock, which is set on the line above.
        applyStoredClock(prefs().getBoolean("clockEnabled", false));
        // Published last, so instance never points at a half-built service.
        instance = this;
    }

    /**
     * Every start request is answered with startForeground again, as startForegroundService
     * requires even when the service is already running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SurfaceFactory.startForegroundCompat(this, notification);
        // Not restarted by the system after being killed; the pets come back only when the service
        // is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every pet is destroyed before the map is cleared.
        for (PetController controller : overlays.values()) {
            controller.destroy();
        }
        overlays.clear();
        clock.remove();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
        // Cleared only while it still points here, so a newer service keeps its own instance.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private SharedPreferences prefs() {
        // One preferences file holds every setting of this service.
        return getSharedPreferences("mochi_overlay", MODE_PRIVATE);
    }

    /** The bounds of the current window metrics, in px. */
    public Rect getScreenBounds() {
        return windowManager.getCurrentWindowMetrics().getBounds();
    }

    /**
     * Destroys the pets whose ids are no longer listed and adds one for each new id, with its
     * index in the list as its slot.
     */
    public void syncPets(List<String> petIds) {
        // Removes through the iterator; removing from the map while looping would throw
        // ConcurrentModificationException.
        Iterator<PetController> it = overlays.values().iterator();
        while (it.hasNext()) {
            PetController controller = it.next();
            if (!petIds.contains(controller.petId)) {
                it.remove();
                controller.destroy();
            }
        }
        // Existing pets keep their old slot; only new ids take their current index. A duplicate id
        // adds one pet.
        for (int slot = 0; slot < petIds.size(); slot++) {
            String petId = petIds.get(slot);
            if (!overlays.containsKey(petId)) {
                addPet(petId, slot, petIds.size());
            }
        }
    }

    /**
     * Starts the pet's engine, its channel and its window, then lets it fall. The pets of a list
     * of count start spread evenly across the width in slot order (one alone in the middle), a
     * quarter of the way down, so they do not land on one another.
     */
    private void addPet(String petId, int slot, int count) {
        PetController controller = new PetController(this, petId, slot);
        EngineHandle engine = new EngineHandle(this);
        EngineRegistry.getInstance().put("pet_overlay_engine-" + petId, engine);
        controller.engine = engine;

        DartEventSender sender = new DartEventSender(engine.messenger, "mochi/pet");
        sender.invokeCallback(new PetMethodHandler(controller, this));
        controller.eventSender = sender;

        int width = controller.menuWidth();
        int height = controller.menuHeight();
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | (interactive ? 0 : WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        Rect bounds = getScreenBounds();
        // Example: screen 1080, window 200, count 2: slot 0 at 880*1/3 = 293, slot 1 at 586. A
        // window wider than the screen starts at x 0.
        params.x = Math.max(0, bounds.width() - width) * (slot + 1) / (count + 1);
        params.y = bounds.height() / 4;
        controller.layoutParams = params;
        // Keeps the window on screen before it is added.
        controller.clampToScreen();

        OverlayView view = new OverlayView(this, engine);
        view.setOnTouchListener(new PetTouchListener(controller));
        controller.overlayView = view;
        overlays.put(petId, controller);
        windowManager.addView(view, params);
        controller.startGravity(0.0f);
    }

    /** Calls a method on one pet's channel, or on every pet's when petId is null. */
    public void sendToPet(String petId, String method, Object args) {
        if (petId == null) {
            for (PetController controller : overlays.values()) {
                // Pets without a sender are skipped; an unknown id does nothing.
                if (controller.eventSender != null) {
                    controller.eventSender.invokeMethod(method, args, null);
                }
            }
            return;
        }
        PetController controller = overlays.get(petId);
        if (controller != null && controller.eventSender != null) {
            controller.eventSender.invokeMethod(method, args, null);
        }
    }

    /**
     * Sets and stores the pet settings, then resizes every pet that is neither docked nor showing
     * the menu, keeping its bottom centre where it was so a resting pet stays on the ground.
     */
    public void applyPetSettings(float scale, boolean physics, String dockMode) {
        this.petScale = scale;
        this.physicsEnabled = physics;
        this.dockMode = dockMode;
        // apply writes in the background; the fields above are current at once.
        prefs().edit()
            .putFloat("petScale", scale)
            .putBoolean("physicsEnabled", physics)
            .putString("dockMode", dockMode)
            .apply();
        for (PetController controller : overlays.values()) {
            // Docked pets and open menus keep their size.
            if (controller.docked || controller.menuOpen) {
                continue;
            }
            WindowManager.LayoutParams params = controller.params();
            int width = controller.menuWidth();
            int height = controller.menuHeight();
            // Example: width 200 to 300 moves x by -50, keeping the centre; height 200 to 300
            // moves y by -100, keeping the bottom.
            params.x += (params.width - width) / 2;
            params.y += params.height - height;
            params.width = width;
            params.height = height;
            controller.updateLayout();
        }
    }

    public void applyClockConfig(boolean enabled, boolean showMs, long targetMsOfDay, float scale,
                                 boolean probeEnabled, String probeHost) {
        clock.apply(enabled, showMs, targetMsOfDay, scale, probeEnabled, probeHost);
    }

    /** Flips the stored clockEnabled and applies the stored clock settings with it. */
    public void toggleClock() {
        // The default false matches onCreate, so a first toggle turns the clock on.
        boolean enabled = !prefs().getBoolean("clockEnabled", false);
        prefs().edit().putBoolean("clockEnabled", enabled).apply();
        applyStoredClock(enabled);
    }

    /** Applies the clock settings stored by clockConfig, with the given enabled flag. */
    private void applyStoredClock(boolean enabled) {
        SharedPreferences p = prefs();
        String probeHost = p.getString("clockProbeHost", "www.baidu.com");
        applyClockConfig(enabled, p.getBoolean("clockShowMs", true), p.getLong("clockTargetMs", -1L),
            p.getFloat("clockScale", 1.0f), p.getBoolean("clockProbeEnabled", false),
            probeHost == null ? "www.baidu.com" : probeHost);
    }

    /**
     * With pass-through on, no pet window takes touches (FLAG_NOT_TOUCHABLE). Keeps
     * {@link #interactive} as its opposite.
     */
    public void setPassThrough(boolean enabled) {
        // Stored first, so pets added later get the same flag.
        interactive = !enabled;
        for (PetController controller : overlays.values()) {
            WindowManager.LayoutParams params = controller.params();
            if (enabled) {
                params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            } else {
                params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            }
            // Only pets with a view are laid out again.
            if (controller.overlayView != null) {
                windowManager.updateViewLayout(controller.overlayView, params);
            }
        }
    }

    /** Interactive pets take touches; otherwise they pass them through (see setPassThrough). */
    public void setFocusable(boolean interactive) {
        setPassThrough(!interactive);
    }
}
