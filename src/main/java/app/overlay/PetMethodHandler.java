/*
 * Answers the method calls that Dart sends for one pet overlay. Each call changes the
 * PetController's window params or animators and then replies through MethodResult. Most calls
 * reply success(null). menuAction runs a second dispatch on its "action" argument and can instead
 * reply with the error "MEMO_FAIL". climbStart and walkStart create endless one-second animators
 * used purely as frame ticks. They store ClimbAnimationListener's animator as moveAnimator and
 * WalkAnimationListener's as snapAnimator, which is why climbStop ends a climb with cancelMove and
 * walkStop ends a walk with cancelSnap. Numeric arguments accept any Number and fall back to
 * defaults when missing or of another type.
 */
package app.overlay;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;

import com.draralor.mochi_app.PetOverlayService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

import app.securestorage.DartEventSender;
import channel.MethodCallHandler;
import channel.MethodResult;
import collection.MapUtil;
import crypto.ContentType;
import crypto.Encrypter;
import crypto.KeySource;
import resources.CloseUtil;
import runtime.BounceState;
import runtime.Checks;
import serialization.Request;
import tuple.KeyValuePair;
import util.MathUtil;

/**
 * Holds two untyped fields whose meaning depends on the entry point used: onMethodCall() treats
 * them as a PetController and a PetOverlayService, while encrypt() casts the same fields to
 * Encrypter and KeySource. Each instance therefore supports only one of the two methods.
 */
public final class PetMethodHandler implements MethodCallHandler {
    public final Object controller;
    public final Object overlayService;

    public PetMethodHandler(Object first, Object second) {
        this.controller = first;
        this.overlayService = second;
    }

    /**
     * Throws ClassCastException unless the instance was built with an Encrypter and a KeySource.
     * It passes the content type's value and the key source's key to the encrypter.
     */
    public Object encrypt(ContentType contentType) throws GeneralSecurityException {
        Encrypter encrypter = (Encrypter) this.controller;
        KeySource keySource = (KeySource) this.overlayService;
        return encrypter.encrypt(contentType.value(), keySource.key());
    }

    @Override
    public void onMethodCall(Request call, MethodResult result) {
        PetController petController = (PetController) this.controller;
        // The pet id is the key that "hide" removes from the service's overlays map, and it is
        // echoed back by getSlotConfig.
        String id = petController.petId;
        PetOverlayService petOverlayService = (PetOverlayService) this.overlayService;
        String method = (String) call.method;
        // Dispatches on the method name's hash, and each case still checks equals() so that a hash
        // collision cannot run the wrong branch. Names that match no case fall through to
        // result.notImplemented().
        switch (method.hashCode()) {
            case -2050242708:
                if (method.equals("orbitStop")) {
                    // Ending an orbit, like ending a climb, hands the pet back to
                    // startGravity(0.0f), the same follow-up that freeRoam and closeChat use.
                    petController.stopOrbit();
                    petController.startGravity(0.0f);
                    result.success(null);
                    return;
                }
                break;
            case -1687101353:
                if (method.equals("climbStop")) {
                    petController.cancelMove();
                    petController.startGravity(0.0f);
                    result.success(null);
                    return;
                }
                break;
            case -1279845674:
                if (method.equals("getSlotConfig")) {
                    // The reply is a two-entry map. The slot value is petType passed through as
                    // is, so it may be null.
                    KeyValuePair[] entries = new KeyValuePair[2];
                    entries[0] = new KeyValuePair("petId", id);
                    Integer slot = petController.petType;
                    entries[1] = new KeyValuePair("slot", slot);
                    result.success(MapUtil.mapOf(entries));
                    return;
                }
                break;
            case -959202187:
                if (method.equals("menuAction")) {
                    // A missing action becomes "", which matches no case, so the call still
                    // replies success without changing anything.
                    String action = (String) call.argument("action");
                    if (action == null) {
                        action = "";
                    }
                    Object arguments = call.arguments;
                    // Extra values such as "tab" and "text" are read from the whole argument map.
                    // Arguments that are not a Map leave them null.
                    Map map = arguments instanceof Map ? (Map) arguments : null;
                    PetOverlayService service = petController.service;
                    AbstractMap overlays = service.overlays;
                    switch (action) {
                        case "orbitBall":
                            petController.closeMenu();
                            // The side comes from the window's centre: a centre at or right of the
                            // screen's middle docks with side 1, otherwise -1. Example: screen
                            // 1080, width 200, x 400 gives centre 500 < 540, so the side is -1.
                            petController.dock("ball", (petController.params().width / 2 + petController.params().x >= service.getScreenBounds().width() / 2 ? 1 : -1));
                            break;
                        case "dockToggle": {
                            // Any mode other than "off" becomes "off", and "off" becomes "tab".
                            // Scale and physics are passed back unchanged, and Dart then gets the
                            // mode that the service now holds.
                            service.applyPetSettings(service.petScale, service.physicsEnabled, !Checks.areEqual(service.dockMode, "off") ? "off" : "tab");
                            DartEventSender eventSender = petController.eventSender;
                            if (eventSender != null) {
                                Map payload = Collections.singletonMap("dockMode", service.dockMode);
                                eventSender.invokeMethod("onDockModeChanged", payload, null);
                            }
                            petController.closeMenu();
                            break;
                        }
                        case "freeRoam":
                            petController.closeMenu();
                            petController.stopOrbit();
                            petController.startGravity(0.0f);
                            break;
                        case "openApp":
                            petController.openApp(null);
                            break;
                        case "openTab": {
                            // openTab passes the tab as a string, or null when absent, which makes
                            // it behave like openApp.
                            Object tab = map != null ? map.get("tab") : null;
                            petController.openApp(tab != null ? tab.toString() : null);
                            break;
                        }
                        case "clockToggle":
                            petController.closeMenu();
                            service.toggleClock();
                            break;
                        case "openChat": {
                            petController.closeMenu();
                            // The chat keeps the menu's window: the shrink that closeMenu starts
                            // is stopped without its end listener, which would start gravity.
                            if (petController.menuAnimator != null) {
                                petController.menuAnimator.removeAllListeners();
                            }
                            petController.cancelAnimators();
                            // Clearing FLAG_NOT_FOCUSABLE lets the overlay window take input
                            // focus, so the chat's text field can get the keyboard.
                            petController.params().flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                            float density = service.getResources().getDisplayMetrics().density;
                            // The chat is 86% of the screen width and 45% of its height, centred.
                            // Example: on 1080×2400 it is 929×1080 at x 75, y 660.
                            int chatWidth = MathUtil.roundToInt(service.getScreenBounds().width() * 0.86f);
                            int chatHeight = MathUtil.roundToInt(service.getScreenBounds().height() * 0.45f);
                            petController.params().width = chatWidth;
                            petController.params().height = chatHeight;
                            petController.params().x = (service.getScreenBounds().width() - chatWidth) / 2;
                            petController.params().y = (service.getScreenBounds().height() - chatHeight) / 2;
                            View overlayView = petController.overlayView;
                            // Without a view only the params change. They take effect at the next
                            // layout update.
                            if (overlayView != null) {
                                service.windowManager.updateViewLayout(overlayView, petController.params());
                            }
                            DartEventSender eventSender = petController.eventSender;
                            if (eventSender != null) {
                                eventSender.invokeMethod("onChatOpen", null, null);
                            }
                            break;
                        }
                        case "closeChat": {
                            // Setting FLAG_NOT_FOCUSABLE again and hiding the soft keyboard
                            // returns the window to its non-focus state before it shrinks.
                            petController.params().flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                            View view = petController.overlayView;
                            if (view != null) {
                                Object systemService = service.getSystemService(Context.INPUT_METHOD_SERVICE);
                                ((InputMethodManager) systemService).hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }
                            // The window goes back to menu size and is clamped to the screen
                            // before the single layout update. Gravity then resumes.
                            petController.params().width = petController.menuWidth();
                            petController.params().height = petController.menuHeight();
                            petController.clampToScreen();
                            View overlayView = petController.overlayView;
                            if (overlayView != null) {
                                service.windowManager.updateViewLayout(overlayView, petController.params());
                            }
                            petController.startGravity(0.0f);
                            break;
                        }
                        case "hide": {
                            petController.closeMenu();
                            // The pet is taken out of the service's map and destroyed. When it was
                            // the last overlay, the whole service stops.
                            PetController removed = (PetController) overlays.remove(id);
                            if (removed != null) {
                                removed.destroy();
                            }
                            if (overlays.isEmpty()) {
                                service.stopSelf();
                            }
                            break;
                        }
                        case "close":
                            petController.closeMenu();
                            break;
                        case "passThrough":
                            // The new focusable state is the opposite of the service's current
                            // interactive flag, so each call toggles it.
                            service.setFocusable(!service.interactive);
                            petController.closeMenu();
                            break;
                        case "orbitScreen":
                            petController.closeMenu();
                            petController.startOrbit();
                            break;
                        case "quickMemo": {
                            Object text = map != null ? map.get("text") : null;
                            String raw;
                            String memo;
                            if (text != null && (raw = text.toString()) != null) {
                                // trim leading and trailing whitespace and space characters
                                int start = 0;
                                int end = raw.length() - 1;
                                boolean startFound = false;
                                while (start <= end) {
                                    char ch = raw.charAt(!startFound ? start : end);
                                    boolean blank = Character.isWhitespace(ch) || Character.isSpaceChar(ch);
                                    if (!startFound) {
                                        if (!blank) {
                                            startFound = true;
                                        } else {
                                            start++;
                                        }
                                    } else {
                                        if (!blank) {
                                            break;
                                        }
                                        end--;
                                    }
                                }
                                // Example: "  hi \n" becomes "hi". An all-blank string leaves
                                // start at length and end at length-1, giving "", which is not
                                // written.
                                memo = raw.subSequence(start, end + 1).toString();
                            } else {
                                memo = null;
                            }
                            if (memo != null && memo.length() != 0) {
                                // append the memo as a single line to the pending memo file
                                try {
                                    // The path is built from the parent of the app's files
                                    // directory, and missing parent directories are created first.
                                    File file = new File(service.getFilesDir().getParent(), "app_flutter/mochi/memos_pending.txt");
                                    File parentFile = file.getParentFile();
                                    if (parentFile != null) {
                                        parentFile.mkdirs();
                                    }
                                    // Inner newlines become spaces so each memo takes exactly one
                                    // line. The true flag below appends to the file instead of
                                    // replacing it.
                                    String line = memo.replace('\n', ' ') + "\n";
                                    Charset charset = StandardCharsets.UTF_8;
                                    FileOutputStream fileOutputStream = new FileOutputStream(file, true);
                                    try {
                                        fileOutputStream.write(line.getBytes(charset));
                                    } catch (Throwable error) {
                                        // On a write failure the stream is closed with the error
                                        // attached, and the error is rethrown. The outer catch
                                        // closes the menu and reports it.
                                        CloseUtil.closeFinally(fileOutputStream, error);
                                        throw error;
                                    }
                                    fileOutputStream.close();
                                } catch (Exception e) {
                                    // On failure the menu still closes, and the error reply
                                    // replaces success. The return skips the success(null) after
                                    // the switch.
                                    petController.closeMenu();
                                    result.error("MEMO_FAIL", e.getMessage(), null);
                                    return;
                                }
                            }
                            petController.closeMenu();
                            break;
                        }
                        case "quietOnce": {
                            DartEventSender eventSender = petController.eventSender;
                            if (eventSender != null) {
                                Map payload = Collections.singletonMap("mode", "quiet");
                                // Only Dart is asked to switch to mode "quiet". Natively nothing
                                // changes besides closing the menu.
                                eventSender.invokeMethod("setMode", payload, null);
                            }
                            petController.closeMenu();
                            break;
                        }
                        case "dockNow":
                            petController.closeMenu();
                            petController.dock("tab", (petController.params().width / 2 + petController.params().x >= service.getScreenBounds().width() / 2 ? 1 : -1));
                            break;
                        default:
                            break;
                    }
                    // Every action ends here with success, known or not, except a memo that failed
                    // to write.
                    result.success(null);
                    return;
                }
                break;
            case -842171732:
                if (method.equals("dragChat")) {
                    Object dxArg = call.argument("dx");
                    Number dxNumber = dxArg instanceof Number ? (Number) dxArg : null;
                    // dx and dy are multiplied by the display density before rounding. Example: dx
                    // 10 at density 3 moves 30 px. Missing or non-numeric deltas count as 0.
                    float dx = (dxNumber != null ? dxNumber.floatValue() : 0.0f) * petOverlayService.getResources().getDisplayMetrics().density;
                    Object dyArg = call.argument("dy");
                    Number dyNumber = dyArg instanceof Number ? (Number) dyArg : null;
                    float dy = (dyNumber != null ? dyNumber.floatValue() : 0.0f) * petOverlayService.getResources().getDisplayMetrics().density;
                    petController.params().x += MathUtil.roundToInt(dx);
                    petController.params().y += MathUtil.roundToInt(dy);
                    petController.clampToScreen();
                    View overlayView = petController.overlayView;
                    if (overlayView != null) {
                        petOverlayService.windowManager.updateViewLayout(overlayView, petController.params());
                    }
                    result.success(null);
                    return;
                }
                break;
            case -760547667:
                if (method.equals("climbStart")) {
                    Object dirArg = call.argument("dir");
                    Number dirNumber = dirArg instanceof Number ? (Number) dirArg : null;
                    // The defaults are dir -1 and speed 70. Any negative dir becomes -1, and zero
                    // or above becomes 1.
                    int dir = dirNumber != null ? dirNumber.intValue() : -1;
                    Object speedArg = call.argument("speed");
                    Number speedNumber = speedArg instanceof Number ? (Number) speedArg : null;
                    float speed = speedNumber != null ? speedNumber.floatValue() : 70.0f;
                    int direction = dir < 0 ? -1 : 1;
                    // The call is ignored while docked or while the menu is open, but it still
                    // replies success.
                    if (!petController.docked && !petController.menuOpen) {
                        // An earlier climb is stopped before moveAnimator is replaced, so two
                        // climb listeners never move the window together.
                        petController.cancelMove();
                        BounceState clock = new BounceState();
                        clock.value = SystemClock.uptimeMillis();
                        // The animated values are never read. The endless linear one-second loop
                        // only supplies frames, and the listener measures time with the clock
                        // seeded just above.
                        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        animator.setDuration(1000L);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.setRepeatMode(ValueAnimator.RESTART);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.addUpdateListener(new ClimbAnimationListener(clock, petController, direction, speed));
                        animator.start();
                        petController.moveAnimator = animator;
                    }
                    result.success(null);
                    return;
                }
                break;
            case -520574943:
                if (method.equals("tapPanel")) {
                    // A missing open counts as false. It also sets inputLocked to the same value,
                    // so the lock lasts exactly as long as the panel is open.
                    Boolean open = (Boolean) call.argument("open");
                    boolean isOpen = open != null ? open.booleanValue() : false;
                    petController.inputLocked = isOpen;
                    if (isOpen) {
                        // Snap, move, orbit and gravity are all stopped, so nothing moves the
                        // enlarged window while the panel is shown.
                        petController.cancelSnap();
                        petController.cancelMove();
                        petController.stopOrbit();
                        petController.cancelGravity();
                        float density = petOverlayService.getResources().getDisplayMetrics().density;
                        Object extraArg = call.argument("extraHeight");
                        Number extraNumber = extraArg instanceof Number ? (Number) extraArg : null;
                        // extraHeight is in density units with a default of 108, and the minimum
                        // width is 280 units. Example at density 3: 324 px extra height and an 840
                        // px minimum width.
                        int extraHeight = MathUtil.roundToInt((extraNumber != null ? extraNumber.intValue() : 108) * density);
                        int minWidth = MathUtil.roundToInt(280 * density);
                        // The geometry before enlarging is saved. A savedWidth above 0 marks that
                        // a restore is pending.
                        petController.savedWidth = petController.params().width;
                        petController.savedHeight = petController.params().height;
                        petController.savedX = petController.params().x;
                        petController.savedY = petController.params().y;
                        if (petController.params().width < minWidth) {
                            WindowManager.LayoutParams params = petController.params();
                            // A narrower window is widened to minWidth around its own centre, with
                            // x kept within [0, screenWidth - minWidth], or 0 on a narrower
                            // screen. Example: x 500, width 200, minWidth 840 gives centre 600 and
                            // x 180.
                            int centeredX = petController.params().x + (petController.params().width / 2) - minWidth / 2;
                            int maxX = petOverlayService.getScreenBounds().width() - minWidth;
                            params.x = MathUtil.clampInt(centeredX, 0, maxX < 0 ? 0 : maxX);
                            petController.params().width = minWidth;
                        }
                        // The height grows and y rises by the same amount, so the bottom edge
                        // stays put. The exception is when y would fall below 0, where it is
                        // pinned at 0 and the window grows downward instead.
                        petController.params().height += extraHeight;
                        WindowManager.LayoutParams params2 = petController.params();
                        int raisedY = petController.params().y - extraHeight;
                        if (raisedY < 0) {
                            raisedY = 0;
                        }
                        params2.y = raisedY;
                        View overlayView = petController.overlayView;
                        if (overlayView != null) {
                            petOverlayService.windowManager.updateViewLayout(overlayView, petController.params());
                        }
                    } else if (petController.savedWidth > 0) {
                        petController.params().width = petController.savedWidth;
                        petController.params().height = petController.savedHeight;
                        petController.params().x = petController.savedX;
                        petController.params().y = petController.savedY;
                        petController.savedWidth = 0;
                        View overlayView = petController.overlayView;
                        if (overlayView != null) {
                            petOverlayService.windowManager.updateViewLayout(overlayView, petController.params());
                        }
                    }
                    result.success(null);
                    return;
                }
                break;
            case 322896235:
                if (method.equals("walkStop")) {
                    // walkStart keeps its animator in snapAnimator, and walkStop ends a walk
                    // through cancelSnap.
                    petController.cancelSnap();
                    result.success(null);
                    return;
                }
                break;
            case 866972216:
                if (method.equals("orbitStart")) {
                    petController.startOrbit();
                    result.success(null);
                    return;
                }
                break;
            case 1419835417:
                if (method.equals("walkStart")) {
                    Object dirArg = call.argument("dir");
                    Number dirNumber = dirArg instanceof Number ? (Number) dirArg : null;
                    // Walking defaults to direction 1 at 90 px/s. walkRemainder accumulates the
                    // fractional pixels.
                    int dir = dirNumber != null ? dirNumber.intValue() : 1;
                    Object speedArg = call.argument("speed");
                    Number speedNumber = speedArg instanceof Number ? (Number) speedArg : null;
                    float speed = speedNumber != null ? speedNumber.floatValue() : 90.0f;
                    int direction = dir < 0 ? -1 : 1;
                    // Like climbStart, the call is ignored while docked or with the menu open. The
                    // earlier walk is cancelled, and the remainder is zeroed so that a leftover
                    // fraction does not carry into this walk.
                    if (!petController.docked && !petController.menuOpen) {
                        petController.cancelSnap();
                        petController.walkDirection = direction;
                        petController.walkSpeed = speed;
                        petController.walkRemainder = 0.0f;
                        BounceState clock = new BounceState();
                        clock.value = SystemClock.uptimeMillis();
                        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                        animator.setDuration(1000L);
                        animator.setRepeatCount(ValueAnimator.INFINITE);
                        animator.setRepeatMode(ValueAnimator.RESTART);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.addUpdateListener(new WalkAnimationListener(clock, petController));
                        animator.start();
                        petController.snapAnimator = animator;
                    }
                    result.success(null);
                    return;
                }
                break;
        }
        // Unknown names end here, as do names whose hash matches a case but whose text differs.
        result.notImplemented();
    }
}
