/*
 * Drives one pet's overlay window: its layout parameters, the value animators that move or resize
 * it, and the events sent through eventSender. Each kind of motion (snap, fling, gravity, dock,
 * menu, orbit, move) keeps its animator in a field, so later calls can cancel it. Several entry
 * points cancel the other motions before they start their own. The docked and menuOpen flags gate
 * gravity and orbit. The menu-close and undock resize animations end in DockEndListener, which
 * restarts gravity. layoutParams must be set before any method that reads params(), and layout
 * changes reach the screen only through the service's windowManager.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.ViewManager;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.draralor.mochi_app.MainActivity;
import com.draralor.mochi_app.PetOverlayService;

import java.util.Collections;
import java.util.Map;

import util.MathUtil;
import app.securestorage.DartEventSender;
import ui.OverlayView;
import engine.EngineHandle;
import engine.EngineRegistry;
import runtime.BounceState;
import runtime.Checks;
import runtime.FloatHolder;
import runtime.IndexHolder;
import tuple.KeyValuePair;
import collection.MapUtil;

public final class PetController {
    public final PetOverlayService service;
    public final String petId;
    public final int petType;

    /**
     * Null until wired up. Every event send checks it first, so events are skipped while it is
     * null.
     */
    public DartEventSender eventSender;
    public EngineHandle engine;
    /**
     * The window shown through the window manager. Each layout update checks it for null first,
     * and destroy clears it.
     */
    public OverlayView overlayView;
    /**
     * Read through params(), which fails while this is unset.
     */
    public WindowManager.LayoutParams layoutParams;

    /**
     * While true, startGravity and startOrbit do nothing, and the touch listener only handles the
     * press-and-release that undocks.
     */
    public boolean docked = false;
    /**
     * While true, gravity and orbit are refused and the touch listener leaves events unconsumed.
     */
    public boolean menuOpen = false;
    /**
     * A negative value means the left edge; any other value docks to the right edge.
     */
    public int dockSide = -1;
    /**
     * Chooses the dock size: "ball" or "paw" give a square, and any other value gives a narrow
     * tab.
     */
    public String dockMode = "tab";
    public int walkDirection = 1;
    public int orbitFacing = 1;
    /**
     * When true, the touch listener ignores touches on the undocked pet.
     */
    public boolean inputLocked = false;

    /**
     * Runnable posted on the overlay view by the touch listener. It is kept so cancelPendingTap
     * can remove it before it runs.
     */
    public Runnable pendingTap = null;
    /**
     * One animator slot per kind of motion, kept so a later gesture or mode change can cancel it.
     * startGravity refuses to start while moveAnimator is non-null.
     */
    public ValueAnimator snapAnimator = null;
    public ValueAnimator flingAnimator = null;
    public ValueAnimator gravityAnimator = null;
    public ValueAnimator dockAnimator = null;
    public ValueAnimator menuAnimator = null;
    public ValueAnimator orbitAnimator = null;
    public ValueAnimator moveAnimator = null;

    public int savedWidth = 0;
    public int savedHeight = 0;
    public int savedY = 0;
    public int savedX = 0;
    public float walkSpeed = 0.0f;
    public float walkRemainder = 0.0f;

    public PetController(PetOverlayService service, String petId, int petType) {
        this.service = service;
        this.petId = petId;
        this.petType = petType;
    }

    /**
     * Expands the window into a centred menu panel. It returns at once when the menu is already
     * open. Otherwise it first stops the pending tap and all seven animators, so nothing resizes
     * the window underneath the menu.
     */
    public static final void openMenu(PetController controller) {
        PetOverlayService service = controller.service;
        if (controller.menuOpen) {
            return;
        }

        // Set before the cancels. Cancelling a running menuAnimator fires its DockEndListener, and
        // that listener's startGravity call then finds the menu open and returns without effect.
        controller.menuOpen = true;
        controller.cancelPendingTap();
        controller.cancelSnap();
        controller.cancelMove();
        controller.stopOrbit();
        controller.cancelAnimators();

        // Clear FLAG_NOT_FOCUSABLE so the menu can take input
        controller.params().flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        // Pushes the focus-flag change right away, before the resize. If the view is null, this
        // update is skipped.
        OverlayView view = controller.overlayView;
        if (view != null) {
            ViewManager wm = service.windowManager;
            if (wm != null) {
                wm.updateViewLayout(view, controller.params());
            } else {
                // A null window manager ends the method with the uninitialized-property failure
                // from Checks.
                Checks.throwUninitialized("windowManager");
                throw null;
            }
        }

        float density = service.getResources().getDisplayMetrics().density;

        // Example at density 2 on a 1080x1000 screen: width 640, height cap 860, and 82 percent of
        // the height is 820, so the height is 820.
        int menuWidth = MathUtil.roundToInt(density * 320.0f);
        int maxMenuHeight = MathUtil.roundToInt(density * 430.0f);
        int menuHeight = MathUtil.roundToInt(service.getScreenBounds().height() * 0.82f);
        // The smaller of the dp cap and the screen share wins.
        int finalMenuHeight = maxMenuHeight > menuHeight ? menuHeight : maxMenuHeight;

        // Centres the panel. A panel wider or taller than the screen is pinned to 0 instead of
        // going negative. In the example above, x = (1080 - 640) / 2 = 220 and y = (1000 - 820) /
        // 2 = 90.
        int centerX = (service.getScreenBounds().width() - menuWidth) / 2;
        int finalCenterX = centerX < 0 ? 0 : centerX;

        int centerY = (service.getScreenBounds().height() - finalMenuHeight) / 2;
        int finalCenterY = centerY < 0 ? 0 : centerY;

        controller.params().width = menuWidth;
        controller.params().height = finalMenuHeight;
        controller.params().x = finalCenterX;
        controller.params().y = finalCenterY;

        OverlayView view2 = controller.overlayView;
        if (view2 != null) {
            ViewManager wm = service.windowManager;
            if (wm != null) {
                wm.updateViewLayout(view2, controller.params());
            } else {
                Checks.throwUninitialized("windowManager");
                throw null;
            }
        }

        DartEventSender sender = controller.eventSender;
        if (sender != null) {
            // Tells the listener which pet opened its menu.
            Map<String, Object> dataMap = Collections.singletonMap("petId", controller.petId);
            sender.invokeMethod("onMenuOpen", dataMap, null);
        }
    }

    /**
     * Cancels and clears only the gravity, fling, dock and menu animators; snap, move and orbit
     * have their own cancel methods. Cancelling runs end listeners, so a DockEndListener on the
     * menu or undock animation runs during this call.
     */
    public final void cancelAnimators() {
        ValueAnimator anim = this.gravityAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.gravityAnimator = null;

        anim = this.flingAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.flingAnimator = null;

        anim = this.dockAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.dockAnimator = null;

        anim = this.menuAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.menuAnimator = null;
    }

    /**
     * Removes the posted runnable from the view's queue when both exist. The field is cleared in
     * every case.
     */
    public final void cancelPendingTap() {
        if (this.pendingTap != null) {
            OverlayView view = this.overlayView;
            if (view != null) {
                Runnable runnable = this.pendingTap;
                view.removeCallbacks(runnable);
            }
        }
        this.pendingTap = null;
    }

    /**
     * Keeps the window on screen by bounding x to 0..(screen width - window width) and y to
     * 0..(screen height - window height). A window larger than the screen gets a bound of 0 and is
     * pinned to that edge. Example: on a 1080 wide screen, a 200 wide window at x 950 moves to
     * 880. Only params change here; callers push the layout.
     */
    public final void clampToScreen() {
        Rect bounds = service.getScreenBounds();
        WindowManager.LayoutParams params = this.params();
        int x = this.params().x;
        int maxX = bounds.width() - this.params().width;
        int maxXClamped = maxX < 0 ? 0 : maxX;
        params.x = MathUtil.clampInt(x, 0, maxXClamped);

        params = this.params();
        int y = this.params().y;
        int maxY = bounds.height() - this.params().height;
        int maxYClamped = maxY < 0 ? 0 : maxY;
        params.y = MathUtil.clampInt(y, 0, maxYClamped);
    }

    /**
     * Shrinks the menu back to pet size around the menu's centre. It restores the non-focusable
     * flag and hides the soft keyboard first. It does nothing when the menu is closed.
     */
    public final void closeMenu() {
        if (!this.menuOpen) {
            return;
        }

        this.menuOpen = false;
        // Restore FLAG_NOT_FOCUSABLE
        this.params().flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        OverlayView view = this.overlayView;
        if (view != null) {
            // Hides any soft keyboard shown for this window, using the view's window token.
            Object systemService = service.getSystemService(Context.INPUT_METHOD_SERVICE);
            InputMethodManager imm = (InputMethodManager) systemService;

            IBinder windowToken = view.getWindowToken();
            imm.hideSoftInputFromWindow(windowToken, 0);
        }

        // The target size is the pet size from menuWidth and menuHeight, centred on the menu's
        // centre. Example: a menu at x 220, width 640 has its centre at 540, so a 400 wide pet
        // starts at x 340, bounded by maxX.
        int targetWidth = menuWidth();
        int targetHeight = menuHeight();
        int centerX = this.params().x + this.params().width / 2;
        int centerY = this.params().y + this.params().height / 2;
        int newX = MathUtil.clampInt(centerX - targetWidth / 2, 0, Math.max(0, maxX()));
        int newY = centerY - targetHeight / 2;

        // The start values are the current menu geometry.
        float startWidth = this.params().width;
        float startHeight = this.params().height;
        float startX = this.params().x;
        float startY = this.params().y;

        this.cancelAnimators();

        // A 200 ms decelerating progress from 0 to 1. SizeAnimListener receives the start and end
        // size and position, the service, and mode 2.
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(200L);
        anim.setInterpolator(new DecelerateInterpolator());
        SizeAnimListener listener = new SizeAnimListener(this, startWidth, targetWidth, startHeight, targetHeight, startX, newX, startY, newY, service, 2);
        anim.addUpdateListener(listener);

        // The mode 0 end listener clamps, pushes the layout and restarts gravity when the
        // animation ends. Cancelling the animation also ends it this way.
        DockEndListener endListener = new DockEndListener(this, 0);
        anim.addListener(endListener);
        anim.start();
        // Stored so cancelAnimators and destroy can stop it.
        this.menuAnimator = anim;

        DartEventSender sender = this.eventSender;
        if (sender != null) {
            sender.invokeMethod("onMenuClose", null, null);
        }
    }

    /**
     * Tears the controller down. It stops all seven animators and the pending tap, detaches and
     * removes the overlay view, destroys the engine and clears its registry entry. stopOrbit may
     * still send onOrbitStop here, because eventSender is cleared only at the end.
     */
    public final void destroy() {
        ValueAnimator anim = this.flingAnimator;
        if (anim != null) {
            anim.cancel();
        }

        this.cancelSnap();
        this.cancelMove();
        this.stopOrbit();

        anim = this.gravityAnimator;
        if (anim != null) {
            anim.cancel();
        }

        anim = this.dockAnimator;
        if (anim != null) {
            anim.cancel();
        }

        anim = this.menuAnimator;
        if (anim != null) {
            anim.cancel();
        }

        this.cancelPendingTap();

        OverlayView view = this.overlayView;
        if (view != null) {
            PetOverlayService ctx = this.service;
            view.detach();
            // Exceptions from removal, such as for a view that is no longer attached, are ignored
            // so the engine teardown still runs.
            try {
                ViewManager wm = ctx.windowManager;
                if (wm != null) {
                    wm.removeView(view);
                } else {
                    Checks.throwUninitialized("windowManager");
                    throw null;
                }
            } catch (Exception ignored) {
            }
        }
        this.overlayView = null;

        EngineHandle engineHandle = this.engine;
        if (engineHandle != null) {
            engineHandle.destroy();
        }

        // The engine is registered under "pet_overlay_engine-" plus the pet id, and this
        // overwrites that entry with null.
        EngineRegistry.getInstance().put("pet_overlay_engine-" + this.petId, null);

        this.engine = null;
        this.eventSender = null;
    }

    /**
     * Slides and shrinks the pet into a tab or bubble on one screen edge. It is ignored when the
     * pet is already docked. Otherwise it clears the pending tap and every running motion before
     * animating.
     */
    public final void dock(String mode, int side) {
        if (this.docked) {
            return;
        }

        cancelPendingTap();
        this.docked = true;
        cancelSnap();
        cancelMove();
        this.stopOrbit();
        cancelAnimators();

        this.dockSide = side;

        PetOverlayService svc = this.service;
        String dockModeValue = mode;
        // A null mode falls back to the service's current dock mode, and the onDocked event
        // reports that same value.
        if (dockModeValue == null) {
            dockModeValue = svc.dockMode;
        }
        this.dockMode = dockModeValue;

        // The size depends on the mode just stored, so dockMode must be assigned before this call.
        KeyValuePair<Integer, Integer> sizes = dockSize();
        int dockWidth = sizes.first;
        int dockHeight = sizes.second;

        // The left side docks at x 0, the right side at screen width minus dock width. Y keeps the
        // pet's vertical centre: y 500, height 300 and dock height 220 give 540, which is then
        // bounded to the screen.
        int targetX = side < 0 ? 0 : (svc.getScreenBounds().width() - dockWidth);
        int targetY = this.params().y + this.params().height / 2 - dockHeight / 2;
        int maxY = svc.getScreenBounds().height() - dockHeight;
        int maxYClamped = maxY < 0 ? 0 : maxY;
        targetY = MathUtil.clampInt(targetY, 0, maxYClamped);

        float startWidth = this.params().width;
        float startHeight = this.params().height;
        float startX = this.params().x;
        float startY = this.params().y;

        ValueAnimator prevAnim = this.dockAnimator;
        if (prevAnim != null) {
            prevAnim.cancel();
        }

        // 260 ms with SizeAnimListener mode 0 and no end listener, so gravity is not restarted
        // after docking.
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(260L);
        anim.setInterpolator(new DecelerateInterpolator());
        SizeAnimListener listener = new SizeAnimListener(this, startWidth, dockWidth, startHeight, dockHeight, startX, targetX, startY, targetY, svc, 0);
        anim.addUpdateListener(listener);
        anim.start();
        this.dockAnimator = anim;

        DartEventSender sender = this.eventSender;
        if (sender != null) {
            // onDocked carries the mode, the side and the service's default orbit scale as a
            // double.
            KeyValuePair<String, Object> kv1 = new KeyValuePair<>("mode", dockModeValue);
            KeyValuePair<String, Object> kv2 = new KeyValuePair<>("side", Integer.valueOf(this.dockSide));
            KeyValuePair<String, Object> kv3 = new KeyValuePair<>("orbitScale", Double.valueOf((double) PetOverlayService.defaultOrbitScale));
            Map<String, Object> dataMap = MapUtil.mapOf(kv1, kv2, kv3);
            sender.invokeMethod("onDocked", dataMap, null);
        }

        return;
    }

    /**
     * Returns the width and height in pixels. "ball" and "paw" give a 130 dp square scaled by the
     * sprite height scale. Any other mode gives a 26 by 110 dp tab scaled by the sprite scale.
     * Example at density 2 with scale 1: 260 by 260, or 52 by 220.
     */
    public final KeyValuePair<Integer, Integer> dockSize() {
        float density = service.getResources().getDisplayMetrics().density;
        String mode = this.dockMode;
        if (Checks.areEqual(mode, "ball") || Checks.areEqual(mode, "paw")) {
            int base = 130;
            float scale = PetOverlayService.defaultSpriteHeightScale;
            int size = MathUtil.roundToInt(base * density * scale);
            return new KeyValuePair<>(size, size);
        } else {
            int width = 26;
            float widthScale = PetOverlayService.defaultSpriteScale;
            int w = MathUtil.roundToInt(width * density * widthScale);
            int height = 110;
            float heightScale = PetOverlayService.defaultSpriteScale;
            int h = MathUtil.roundToInt(height * density * heightScale);
            return new KeyValuePair<>(w, h);
        }
    }

    /**
     * Returns the largest y that keeps the window above the navigation bar: the screen bottom
     * minus the navigation-bar inset minus the window height. On API 30 and later the inset comes
     * from the current window metrics; before that it is 0. Example: bottom 2400, inset 126 and
     * height 300 give 1974.
     */
    public final int bottomLimit() {
        PetOverlayService svc = this.service;
        Rect bounds = svc.getScreenBounds();
        int navInset = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            svc.getScreenBounds();
            WindowManager wm = svc.windowManager;
            if (wm != null) {
                android.view.WindowMetrics metrics = wm.getCurrentWindowMetrics();
                android.view.WindowInsets insets = metrics.getWindowInsets();
                android.graphics.Insets bottomInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                navInset = bottomInsets.bottom;
            } else {
                Checks.throwUninitialized("windowManager");
                throw null;
            }
        }

        int bottom = bounds.bottom - navInset;
        return bottom - this.params().height;
    }

    /**
     * Returns the layout params, or fails through Checks when they are unset. Every geometry
     * method in this class depends on it.
     */
    public final WindowManager.LayoutParams params() {
        WindowManager.LayoutParams params = this.layoutParams;
        if (params != null) {
            return params;
        }
        Checks.throwUninitialized("params");
        throw null;
    }

    /**
     * Rightmost x for the current window width, never below 0.
     */
    public final int maxX() {
        int maxX = service.getScreenBounds().width() - this.params().width;
        return maxX < 0 ? 0 : maxX;
    }

    /**
     * Closes the menu (which does nothing if it is already closed), then starts MainActivity in a
     * new task. When a tab is given, it passes the name as the "open_tab" extra.
     */
    public final void openApp(String tab) {
        this.closeMenu();

        Intent intent = new Intent(service, MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK, required when starting from a service
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (tab != null) {
            intent.putExtra("open_tab", tab);
        }

        service.startActivity(intent);
    }

    /**
     * Stops only snap, move, gravity and fling motion; orbit, dock and menu animators keep
     * running. It then reports onScreenOff.
     */
    public final void onScreenOff() {
        this.cancelSnap();
        this.cancelMove();

        ValueAnimator anim = this.gravityAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.gravityAnimator = null;

        anim = this.flingAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.flingAnimator = null;

        DartEventSender sender = this.eventSender;
        if (sender != null) {
            sender.invokeMethod("onScreenOff", null, null);
        }
    }

    /**
     * Pet window height outside the menu: 220 dp times the service's pet scale. closeMenu, undock
     * and startOrbit size the window with this and menuWidth. Example: scale 1.5 at density 2
     * gives 660.
     */
    public final int menuHeight() {
        PetOverlayService svc = this.service;
        float scale = svc.petScale;
        float baseHeight = 220.0f;
        float density = svc.getResources().getDisplayMetrics().density;
        return MathUtil.roundToInt(scale * baseHeight * density);
    }

    /**
     * The same calculation for width with 200 dp: scale 1.5 at density 2 gives 600.
     */
    public final int menuWidth() {
        PetOverlayService svc = this.service;
        float scale = svc.petScale;
        float baseWidth = 200.0f;
        float density = svc.getResources().getDisplayMetrics().density;
        return MathUtil.roundToInt(scale * baseWidth * density);
    }

    /**
     * Starts a fall with the given initial vertical velocity. It does nothing when physics is off,
     * the pet is docked, the menu is open, the window is already within 2 px of bottomLimit, or
     * moveAnimator is set.
     */
    public final void startGravity(float velocity) {
        if (!service.physicsEnabled || this.docked || this.menuOpen) {
            return;
        }

        int bottom = this.bottomLimit();
        if (this.params().y >= bottom - 2) {
            return;
        }

        if (this.moveAnimator != null) {
            return;
        }

        ValueAnimator prevAnim = this.gravityAnimator;
        if (prevAnim != null) {
            prevAnim.cancel();
        }

        DartEventSender sender = this.eventSender;
        if (sender != null) {
            sender.invokeMethod("onGravityStart", null, null);
        }

        // The velocity and the start uptime live in mutable holders that are passed to
        // BounceListener, which reads them on every update.
        FloatHolder vy = new FloatHolder();
        vy.value = velocity;

        BounceState state = new BounceState();
        state.value = SystemClock.uptimeMillis();

        // A 1 s linear animation from 0 to 1, repeated forever. It stops only when cancelled, for
        // example by cancelGravity, cancelAnimators or a new touch down.
        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(1000L);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
        anim.setInterpolator(new LinearInterpolator());

        BounceListener listener = new BounceListener(state, vy, this);
        anim.addUpdateListener(listener);
        anim.start();
        this.gravityAnimator = anim;
    }

    /**
     * Resizes the window to pet size and sends it around the screen edges in an endless loop. It
     * is refused while docked or while the menu is open. It clears snap, move and the four
     * animators in cancelAnimators first.
     */
    public final void startOrbit() {
        if (this.docked || this.menuOpen) {
            return;
        }

        this.cancelSnap();
        this.cancelMove();
        this.cancelAnimators();

        this.params().width = this.menuWidth();
        this.params().height = this.menuHeight();
        this.clampToScreen();

        OverlayView view = this.overlayView;
        if (view != null) {
            ViewManager wm = service.windowManager;
            if (wm != null) {
                wm.updateViewLayout(view, this.params());
            } else {
                Checks.throwUninitialized("windowManager");
                throw null;
            }
        }

        DartEventSender sender = this.eventSender;
        if (sender != null) {
            sender.invokeMethod("onOrbitStart", null, null);
        }

        // The path is a rectangle inset by a 12 dp margin. Each range is at least 1 px, so the
        // perimeter is never zero when used as a divisor.
        Rect bounds = service.getScreenBounds();
        float density = service.getResources().getDisplayMetrics().density;
        int margin = MathUtil.roundToInt(12 * density);
        float minX = margin;
        float maxX = bounds.width() - this.params().width - margin;
        float maxY = this.bottomLimit() - margin;
        float minY = margin;
        float widthRange = maxX - minX;
        if (widthRange < 1.0f) widthRange = 1.0f;
        float heightRange = maxY - minY;
        if (heightRange < 1.0f) heightRange = 1.0f;
        float totalPerimeter = (widthRange + heightRange) * 2;

        float currentX = this.params().x - minX;
        float clampedCurrentX = MathUtil.clampFloat(currentX, 0.0f, widthRange);

        // One lap around the screen edge at 90 dp per second
        float speedPxPerSec = 90.0f * density;
        float speedPxPerMs = speedPxPerSec / 1000.0f;
        // Lap time is the perimeter divided by the speed, at least 1 s. Example at density 2 on a
        // 1080x2400 screen with a 400x440 window and no nav inset: ranges 632 and 1912, perimeter
        // 5088, speed 180 px/s, about 28266 ms.
        float duration = totalPerimeter / (speedPxPerMs * 1000.0f) * 1000.0f;
        long durationMs = (long) duration;
        if (durationMs < 1000L) {
            durationMs = 1000L;
        }

        // The starting phase is the current x offset as a fraction of the perimeter. Example: x
        // 324 gives 300 / 5088, about 0.059.
        float startPhase = clampedCurrentX / totalPerimeter;

        ValueAnimator prevAnim = this.orbitAnimator;
        if (prevAnim != null) {
            prevAnim.cancel();
        }

        // The phase index starts at -1 in a holder shared with OrbitAnimationListener.
        IndexHolder phase = new IndexHolder();
        phase.value = -1;

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(durationMs);
        anim.setRepeatCount(ValueAnimator.INFINITE);
        anim.setRepeatMode(ValueAnimator.RESTART);
        anim.setInterpolator(new LinearInterpolator());

        OrbitAnimationListener orbitListener = new OrbitAnimationListener(
            startPhase, totalPerimeter, widthRange, minX, maxY, heightRange, maxX, minY, this, phase
        );
        anim.addUpdateListener(orbitListener);
        anim.start();
        this.orbitAnimator = anim;

        return;
    }

    /**
     * Cancels and clears the move animator; clearing it lets startGravity run again.
     */
    public final void cancelMove() {
        ValueAnimator anim = this.moveAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.moveAnimator = null;
    }

    /**
     * onOrbitStop is sent only when an orbit animator was set, so the many calls from cancel paths
     * stay silent otherwise.
     */
    public final void stopOrbit() {
        boolean wasRunning = this.orbitAnimator != null;

        ValueAnimator anim = this.orbitAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.orbitAnimator = null;

        if (wasRunning) {
            DartEventSender sender = this.eventSender;
            if (sender != null) {
                sender.invokeMethod("onOrbitStop", null, null);
            }
        }
    }

    public final void cancelSnap() {
        ValueAnimator anim = this.snapAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.snapAnimator = null;
    }

    public final void cancelGravity() {
        ValueAnimator anim = this.gravityAnimator;
        if (anim != null) {
            anim.cancel();
        }
        this.gravityAnimator = null;
    }

    /**
     * Grows the docked tab back to pet size at the same edge. It is ignored unless the pet is
     * docked, and only the dock animator is cancelled here.
     */
    public final void undock() {
        if (!this.docked) {
            return;
        }

        // Cleared before animating, so the startGravity call made when the animation ends is
        // allowed to run.
        this.docked = false;

        int targetWidth = this.menuWidth();
        int targetHeight = this.menuHeight();
        // On the right side the pet's right edge stays at the screen edge: a 1080 wide screen with
        // a 400 wide pet gives x 680. Y keeps the current top and is bounded so the taller window
        // stays on screen.
        int targetX = this.dockSide < 0 ? 0 : Math.max(0, service.getScreenBounds().width() - targetWidth);
        int targetY = this.params().y;
        int maxY = service.getScreenBounds().height() - targetHeight;
        int maxYClamped = maxY < 0 ? 0 : maxY;
        targetY = MathUtil.clampInt(targetY, 0, maxYClamped);

        float startWidth = this.params().width;
        float startHeight = this.params().height;
        float startX = this.params().x;
        float startY = this.params().y;

        ValueAnimator prevAnim = this.dockAnimator;
        if (prevAnim != null) {
            prevAnim.cancel();
        }

        ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);
        anim.setDuration(260L);
        anim.setInterpolator(new DecelerateInterpolator());
        // Uses SizeAnimListener mode 1. The mode 1 end listener restarts gravity without a layout
        // push.
        SizeAnimListener listener = new SizeAnimListener(this, startWidth, targetWidth, startHeight, targetHeight, startX, targetX, startY, targetY, service, 1);
        anim.addUpdateListener(listener);
        DockEndListener endListener = new DockEndListener(this, 1);
        anim.addListener(endListener);
        anim.start();
        this.dockAnimator = anim;

        DartEventSender sender = this.eventSender;
        if (sender != null) {
            sender.invokeMethod("onUndocked", null, null);
        }
    }

    /**
     * Clamps the window into the screen and pushes params to the window manager. Without a view,
     * only the clamp happens.
     */
    public final void updateLayout() {
        this.clampToScreen();
        OverlayView view = this.overlayView;
        if (view != null) {
            ViewManager wm = service.windowManager;
            if (wm != null) {
                wm.updateViewLayout(view, this.params());
            } else {
                Checks.throwUninitialized("windowManager");
                throw null;
            }
        }
    }
}
