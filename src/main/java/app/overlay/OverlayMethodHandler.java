/*
 * Routes named calls from the app's UI channel to Android system services and to the running pet
 * overlay service, and replies through a MethodResult on every recognised path. Most handlers read
 * arguments with type checks and defaults, then either act on PetOverlayService.instance when the
 * service is running or store the values in its static defaults and preferences for a later start.
 * Clock and overlay settings persist in the private "mochi_overlay" preferences, so the getter
 * calls read back what the setters wrote. Key-event replies pass through two wrappers: this
 * object's target is another handler whose target receives the "handled" flag.
 */
package app.overlay;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.draralor.mochi_app.InstallResultReceiver;
import com.draralor.mochi_app.MainActivity;
import com.draralor.mochi_app.PetOverlayService;
import com.draralor.mochi_app.TimerReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import channel.MethodCallHandler;
import channel.Reply;
import collections.ListHolder;
import collection.MapUtil;
import components.Component;
import components.Container;
import factory.ComponentFactory;
import keyevent.KeyEventCallback;
import serialization.Request;
import resources.CloseUtil;
import channel.MethodResult;
import streams.MathUtil;
import text.NumberParser;
import tuple.KeyValuePair;

/**
 * Wraps a single target. As a method-call handler it serves the overlay calls of the wrapped
 * {@link MainActivity}; as a reply it forwards the "handled" flag of a key event; as a factory
 * it hands out the wrapped component.
 */
public final class OverlayMethodHandler implements MethodCallHandler, Reply, ComponentFactory {
    /**
     * The one piece of state. Each role casts it to a different type (MainActivity, Component or
     * another handler), so an instance works only in the role its target's type fits; any other
     * role throws ClassCastException.
     */
    public final Object target;

    public OverlayMethodHandler(Object target) {
        this.target = target;
    }

    /**
     * Returns the target itself, so each call hands back the same component rather than building a
     * new one.
     */
    @Override
    public Object create(Container container) {
        return (Component) target;
    }

    /**
     * Every branch ends in exactly one success or error call and returns. Unknown names, and names
     * whose hash matches a case but whose text does not, fall out of the switch to notImplemented.
     */
    @Override
    public void onMethodCall(Request call, MethodResult r) {
        // The target must be the activity, which lets the handler start settings screens and
        // choosers from an activity context.
        Context ctx = (MainActivity) this.target;
        String method = (String) call.method;
        // The hash only picks a case; the equals check inside each case confirms the name, because
        // different strings can share a hash.
        switch (method.hashCode()) {
            case -2015178822:
                if (method.equals("getClockConfig")) {
                    SharedPreferences p = ctx.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE);
                    String probeHost = p.getString("clockProbeHost", "www.baidu.com");
                    // Stored values come back with the same defaults the setter uses: clock off,
                    // milliseconds shown, target -1, scale 1.0, probe off. Scale is widened to
                    // double for the reply, and the null check keeps probeHost non-null.
                    r.success(MapUtil.mapOf(new KeyValuePair("enabled", p.getBoolean("clockEnabled", false)), new KeyValuePair("showMs", p.getBoolean("clockShowMs", true)), new KeyValuePair("targetMsOfDay", p.getLong("clockTargetMs", -1L)), new KeyValuePair("scale", (double) p.getFloat("clockScale", 1.0f)), new KeyValuePair("probeEnabled", p.getBoolean("clockProbeEnabled", false)), new KeyValuePair("probeHost", probeHost == null ? "www.baidu.com" : probeHost)));
                    return;
                }
                break;
            case -1649937412:
                if (method.equals("getOverlayConfig")) {
                    SharedPreferences p = ctx.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE);
                    String dockMode = p.getString("dockMode", "");
                    // petScale defaults to -1.0 when it has never been stored, so a caller can
                    // tell that no scale was saved. Physics defaults to on and dockMode to an
                    // empty string.
                    r.success(MapUtil.mapOf(new KeyValuePair("scale", (double) p.getFloat("petScale", -1.0f)), new KeyValuePair("physics", Boolean.valueOf(p.getBoolean("physicsEnabled", true))), new KeyValuePair("dockMode", dockMode == null ? "" : dockMode)));
                    return;
                }
                break;
            case -1599580169:
                if (method.equals("cancelAlarm")) {
                    Object idArg = call.argument("id");
                    Number id = idArg instanceof Number ? (Number) idArg : null;
                    // A missing or non-numeric id becomes request code 0. A fractional number is
                    // truncated, so 3.9 becomes 3.
                    int requestCode = id != null ? id.intValue() : 0;
                    // AlarmManager.cancel only removes an alarm whose PendingIntent matches this
                    // one, meaning the same request code and an equal intent to TimerReceiver. The
                    // id must therefore be the one given to scheduleAlarm.
                    Object systemService = ctx.getSystemService(Context.ALARM_SERVICE);
                    ((AlarmManager) systemService).cancel(PendingIntent.getBroadcast(ctx, requestCode, new Intent(ctx, TimerReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    r.success(null);
                    return;
                }
                break;
            case -1588355216:
                if (method.equals("requestOverlayPermission")) {
                    // Opens the system screen for this package's draw-over-apps permission. The
                    // result is not awaited: success only means the screen was launched, and
                    // canDrawOverlay must be asked again later.
                    ctx.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + ctx.getPackageName())));
                    r.success(null);
                    return;
                }
                break;
            case -1582038612:
                // Falls back to "Mochi" for both the chooser title and the subject, and to empty
                // text. The chooser lets the user pick the receiving app.
                if (method.equals("shareText")) {
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Mochi";
                    }
                    String text = (String) call.argument("text");
                    if (text == null) {
                        text = "";
                    }
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.SUBJECT", title);
                    intent.putExtra("android.intent.extra.TEXT", text);
                    ctx.startActivity(Intent.createChooser(intent, title));
                    r.success(null);
                    return;
                }
                break;
            case -1374910224:
                if (method.equals("clockConfig")) {
                    Boolean enabledArg = (Boolean) call.argument("enabled");
                    boolean enabled = enabledArg != null ? enabledArg.booleanValue() : false;
                    Boolean showMsArg = (Boolean) call.argument("showMs");
                    boolean showMs = showMsArg != null ? showMsArg.booleanValue() : true;
                    Object targetArg = call.argument("targetMsOfDay");
                    Number targetNumber = targetArg instanceof Number ? (Number) targetArg : null;
                    // A target of -1 is the same "none set" value that getClockConfig reports when
                    // nothing is stored.
                    long targetMsOfDay = targetNumber != null ? targetNumber.longValue() : -1L;
                    Object scaleArg = call.argument("scale");
                    Number scaleNumber = scaleArg instanceof Number ? (Number) scaleArg : null;
                    float scale = scaleNumber != null ? scaleNumber.floatValue() : 1.0f;
                    Boolean probeEnabledArg = (Boolean) call.argument("probeEnabled");
                    boolean probeEnabled = probeEnabledArg != null ? probeEnabledArg.booleanValue() : false;
                    String probeHost = (String) call.argument("probeHost");
                    if (probeHost == null) {
                        probeHost = "www.baidu.com";
                    }
                    // The preferences are written first, before any branch below, so the settings
                    // survive even when no service is running and none is started.
                    ctx.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE).edit().putBoolean("clockEnabled", enabled).putBoolean("clockShowMs", showMs).putLong("clockTargetMs", targetMsOfDay).putFloat("clockScale", scale).putBoolean("clockProbeEnabled", probeEnabled).putString("clockProbeHost", probeHost).apply();
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        instance.applyClockConfig(enabled, showMs, targetMsOfDay, scale, probeEnabled, probeHost);
                    } else if (enabled && Settings.canDrawOverlays(ctx)) {
                        NotificationFactory.startForegroundServiceCompat(ctx, new Intent(ctx, PetOverlayService.class));
                        // The service has just been asked to start, so its instance is not used
                        // here. After 800 ms on the main thread, a runnable holding the same six
                        // values runs.
                        new Handler(ctx.getMainLooper()).postDelayed(new OverlayUpdateRunnable(enabled, showMs, targetMsOfDay, scale, probeEnabled, probeHost), 800L);
                    }
                    r.success(null);
                    return;
                }
                break;
            case -1246402890:
                // When no service is running this does nothing, yet it still reports success, as
                // reloadState, setMode and setPassThrough do.
                if (method.equals("reloadSkin")) {
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        instance.sendToPet(null, "reloadSkin", null);
                    }
                    r.success(null);
                    return;
                }
                break;
            case -1225734770:
                if (method.equals("startOverlay")) {
                    // Without overlay permission the service is not started and the caller gets
                    // the NO_PERMISSION error code.
                    if (!Settings.canDrawOverlays(ctx)) {
                        r.error("NO_PERMISSION", "悬浮窗权限未授予", null);
                        return;
                    }
                    NotificationFactory.startForegroundServiceCompat(ctx, new Intent(ctx, PetOverlayService.class));
                    r.success(null);
                    return;
                }
                break;
            case -1224750962:
                if (method.equals("checkBatteryOpt")) {
                    Object systemService = ctx.getSystemService(Context.POWER_SERVICE);
                    // True means the system already exempts this package from battery
                    // optimisation.
                    r.success(Boolean.valueOf(((PowerManager) systemService).isIgnoringBatteryOptimizations(ctx.getPackageName())));
                    return;
                }
                break;
            case -1164388011:
                if (method.equals("requestBatteryOpt")) {
                    try {
                        ctx.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", Uri.parse("package:" + ctx.getPackageName())));
                    } catch (Exception e) {
                        ctx.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                    }
                    r.success(null);
                    return;
                }
                break;
            case -534159608:
                if (method.equals("checkNotif")) {
                    // Below API 33 (TIRAMISU) notifications need no runtime permission, so the
                    // answer is always true there. From API 33 on, it reflects the
                    // POST_NOTIFICATIONS grant.
                    r.success(Boolean.valueOf(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED));
                    return;
                }
                break;
            case -215451879:
                if (method.equals("isOverlayRunning")) {
                    // Running means only that the service's static instance is set.
                    r.success(Boolean.valueOf(PetOverlayService.instance != null));
                    return;
                }
                break;
            case -168157060:
                if (method.equals("canDrawOverlay")) {
                    r.success(Boolean.valueOf(Settings.canDrawOverlays(ctx)));
                    return;
                }
                break;
            case -25120724:
                if (method.equals("openAutostartSettings")) {
                    // Four vendor-specific screens, tried in this order; the first one that starts
                    // without throwing is used.
                    List intents = Arrays.asList(new Intent[]{new Intent("miui.intent.action.APP_PERM_EDITOR").setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity").putExtra("extra_pkgname", ctx.getPackageName()), new Intent().setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"), new Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"), new Intent("huawei.intent.action.HW_BOOTAPP")});
                    Iterator it = intents.iterator();
                    boolean started;
                    while (true) {
                        if (!it.hasNext()) {
                            started = false;
                            break;
                        }
                        Intent intent = (Intent) it.next();
                        try {
                            ctx.startActivity(intent);
                            started = true;
                            break;
                        } catch (Exception e) {
                            // this vendor screen is not available, try the next one
                        }
                    }
                    // When none of the vendor screens could be opened, the app's system details
                    // page opens instead.
                    if (!started) {
                        ctx.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + ctx.getPackageName())));
                    }
                    // Returns false when the fallback page was used, so the caller can tell the
                    // user to find the setting by hand.
                    r.success(Boolean.valueOf(started));
                    return;
                }
                break;
            case 16476792:
                if (method.equals("reloadState")) {
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        instance.sendToPet(null, "reloadState", null);
                    }
                    r.success(null);
                    return;
                }
                break;
            case 813587056:
                if (method.equals("setOverlayConfig")) {
                    Object scaleArg = call.argument("scale");
                    Number scaleNumber = scaleArg instanceof Number ? (Number) scaleArg : null;
                    // Defaults are scale 1.0, physics on and dock mode "tab"; the orbit, dock-tab
                    // and ball-size scales also default to 1.0.
                    float scale = scaleNumber != null ? scaleNumber.floatValue() : 1.0f;
                    Boolean physicsArg = (Boolean) call.argument("physics");
                    boolean physics = physicsArg != null ? physicsArg.booleanValue() : true;
                    String dockMode = (String) call.argument("dockMode");
                    if (dockMode == null) {
                        dockMode = "tab";
                    }
                    Object orbitArg = call.argument("orbitScale");
                    Number orbitNumber = orbitArg instanceof Number ? (Number) orbitArg : null;
                    float orbitScale = orbitNumber != null ? orbitNumber.floatValue() : 1.0f;
                    Object dockTabArg = call.argument("dockTabScale");
                    Number dockTabNumber = dockTabArg instanceof Number ? (Number) dockTabArg : null;
                    float dockTabScale = dockTabNumber != null ? dockTabNumber.floatValue() : 1.0f;
                    Object ballSizeArg = call.argument("ballSizeScale");
                    Number ballSizeNumber = ballSizeArg instanceof Number ? (Number) ballSizeArg : null;
                    float ballSizeScale = ballSizeNumber != null ? ballSizeNumber.floatValue() : 1.0f;
                    Object longHoldArg = call.argument("longHoldMs");
                    Number longHoldNumber = longHoldArg instanceof Number ? (Number) longHoldArg : null;
                    long longHoldMs = longHoldNumber != null ? longHoldNumber.longValue() : 1000L;
                    Boolean reminderNotify = (Boolean) call.argument("reminderNotify");
                    // The reminder flag is persisted only when the caller sends it, so omitting it
                    // keeps the stored value.
                    if (reminderNotify != null) {
                        ctx.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE).edit().putBoolean("reminderNotify", reminderNotify.booleanValue()).apply();
                    }
                    // These statics change whether or not a service is running, so they apply to
                    // the current instance and to any later start.
                    PetOverlayService.defaultOrbitScale = orbitScale;
                    PetOverlayService.defaultSpriteScale = dockTabScale;
                    PetOverlayService.defaultSpriteHeightScale = ballSizeScale;
                    // The hold time is clamped to 300..5000 ms: 200 becomes 300, 8000 becomes
                    // 5000, and 1000 stays.
                    PetOverlayService.defaultFrameDelayMs = longHoldMs < 300 ? 300L : longHoldMs > 5000 ? 5000L : longHoldMs;
                    PetOverlayService instance = PetOverlayService.instance;
                    // A running service receives scale, physics and dock mode directly. Otherwise
                    // they become the defaults for the next start.
                    if (instance != null) {
                        instance.applyPetSettings(scale, physics, dockMode);
                    } else {
                        PetOverlayService.defaultPetScale = scale;
                        PetOverlayService.defaultPhysicsEnabled = physics;
                        PetOverlayService.defaultDockMode = dockMode;
                    }
                    r.success(null);
                    return;
                }
                break;
            case 900412033:
                if (method.equals("installApk")) {
                    String path = (String) call.argument("path");
                    if (path == null) {
                        path = "";
                    }
                    // An empty or missing path almost never names an existing file, so it ends in
                    // the NO_FILE error.
                    File file = new File(path);
                    if (!file.exists()) {
                        r.error("NO_FILE", "安装包不存在", null);
                        return;
                    }
                    // Kept outside the try so the catch below can abandon a session that was
                    // opened before the failure.
                    PackageInstaller.Session openSession = null;
                    try {
                        PackageInstaller packageInstaller = ctx.getPackageManager().getPackageInstaller();
                        int sessionId = packageInstaller.createSession(new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL));
                        openSession = packageInstaller.openSession(sessionId);
                        FileInputStream fileInputStream = new FileInputStream(file);
                        try {
                            // The write length is the file's size, so the installer knows how many
                            // bytes this entry should hold.
                            OutputStream openWrite = openSession.openWrite("mochi.apk", 0L, file.length());
                            try {
                                // The streams are copied and the data synced to disk before
                                // closing. On a failure each stream is closed with the original
                                // error kept, then rethrown to the outer catch.
                                MathUtil.copy(fileInputStream, openWrite);
                                openSession.fsync(openWrite);
                            } catch (Throwable th) {
                                CloseUtil.closeFinally(openWrite, th);
                                throw th;
                            }
                            openWrite.close();
                        } catch (Throwable th2) {
                            CloseUtil.closeFinally(fileInputStream, th2);
                            throw th2;
                        }
                        fileInputStream.close();
                        // The session id doubles as request code, so results from different
                        // sessions get separate PendingIntents. The intent is mutable so the
                        // system can add the install status to the broadcast that
                        // InstallResultReceiver gets.
                        openSession.commit(PendingIntent.getBroadcast(ctx, sessionId, new Intent(ctx, InstallResultReceiver.class).setAction("com.draralor.mochi_app.INSTALL_RESULT"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                        openSession.close();
                        // TRUE here means only that the session was committed. Whether the install
                        // succeeded arrives later in the result broadcast.
                        r.success(Boolean.TRUE);
                        return;
                    } catch (Exception e) {
                        // Any failure from creating the session up to commit abandons the open
                        // session and is reported as INSTALL_FAIL with the exception message.
                        if (openSession != null) {
                            openSession.abandon();
                        }
                        r.error("INSTALL_FAIL", e.getMessage(), null);
                        return;
                    }
                }
                break;
            case 1052294794:
                if (method.equals("playAction")) {
                    String action = (String) call.argument("action");
                    if (action == null) {
                        action = "";
                    }
                    String petId = (String) call.argument("petId");
                    String text = (String) call.argument("text");
                    Object secondsArg = call.argument("seconds");
                    Number secondsNumber = secondsArg instanceof Number ? (Number) secondsArg : null;
                    // A numeric seconds value is truncated to an int, so 2.7 becomes 2. A missing
                    // one stays null and is left out of the message.
                    Integer seconds = secondsNumber != null ? Integer.valueOf(secondsNumber.intValue()) : null;
                    String tap = (String) call.argument("tap");
                    // The ordered map always begins with "action". Text, seconds and tap are added
                    // only when present, so the pet never sees null values.
                    KeyValuePair[] pairs = {new KeyValuePair("action", action)};
                    LinkedHashMap actionArgs = new LinkedHashMap<>(MapUtil.mapCapacity(1));
                    MapUtil.putAll(actionArgs, pairs);
                    if (text != null) {
                        actionArgs.put("text", text);
                    }
                    if (seconds != null) {
                        actionArgs.put("seconds", seconds);
                    }
                    if (tap != null) {
                        actionArgs.put("tap", tap);
                    }
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        // petId goes through unchanged and may be null; elsewhere in this handler,
                        // calls for all pets pass null there.
                        instance.sendToPet(petId, "playAction", actionArgs);
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1118458185:
                if (method.equals("openNotifSettings")) {
                    // Opens this app's notification settings page, named through the package
                    // extra.
                    ctx.startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", ctx.getPackageName()));
                    r.success(null);
                    return;
                }
                break;
            case 1171363086:
                if (method.equals("setRestOnScreenOff")) {
                    Boolean enabledArg = (Boolean) call.argument("enabled");
                    boolean enabled = enabledArg != null ? enabledArg.booleanValue() : true;
                    PetOverlayService instance = PetOverlayService.instance;
                    // The flag is written to the running instance's touchEnabled and also to the
                    // static default. With no service running, only the default changes.
                    if (instance != null) {
                        instance.touchEnabled = enabled;
                        PetOverlayService.defaultTouchEnabled = enabled;
                    } else {
                        PetOverlayService.defaultTouchEnabled = enabled;
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1649868282:
                if (method.equals("scheduleAlarm")) {
                    Object idArg = call.argument("id");
                    Number id = idArg instanceof Number ? (Number) idArg : null;
                    int requestCode = id != null ? id.intValue() : 0;
                    Object triggerArg = call.argument("triggerAtMs");
                    Number triggerNumber = triggerArg instanceof Number ? (Number) triggerArg : null;
                    long triggerAtMs = triggerNumber != null ? triggerNumber.longValue() : 0L;
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "Mochi";
                    }
                    String text = (String) call.argument("text");
                    if (text == null) {
                        text = "";
                    }
                    Boolean repeatDailyArg = (Boolean) call.argument("repeatDaily");
                    boolean repeatDaily = repeatDailyArg != null ? repeatDailyArg.booleanValue() : false;
                    Object workDaysArg = call.argument("workDaysMask");
                    Number workDaysNumber = workDaysArg instanceof Number ? (Number) workDaysArg : null;
                    // A missing work-day mask becomes -1, and the repeat interval below becomes 0
                    // when absent.
                    int workDaysMask = workDaysNumber != null ? workDaysNumber.intValue() : -1;
                    // Alarms whose trigger time is not in the future, including a missing time
                    // that defaults to 0, are skipped without error and still report success.
                    if (triggerAtMs > System.currentTimeMillis()) {
                        Object intervalArg = call.argument("repeatIntervalMs");
                        Number intervalNumber = intervalArg instanceof Number ? (Number) intervalArg : null;
                        AppInstallHelper.scheduleTimerAlarm(ctx, requestCode, triggerAtMs, title, text, repeatDaily, intervalNumber != null ? intervalNumber.longValue() : 0L, workDaysMask);
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1778241278:
                if (method.equals("getPendingShare")) {
                    byte[] bytes = MainActivity.importedBytes;
                    if (bytes != null) {
                        // The pending import is cleared as it is handed out, so a second call
                        // returns null. The name is not cleared.
                        MainActivity.importedBytes = null;
                        r.success(MapUtil.mapOf(new KeyValuePair("bytes", bytes), new KeyValuePair("name", MainActivity.importName)));
                        return;
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1816607855:
                if (method.equals("syncPets")) {
                    List petIds = (List) call.argument("petIds");
                    if (petIds == null) {
                        // A missing list is treated as empty.
                        petIds = ListHolder.EMPTY;
                    }
                    // Each id is converted with toString, so numeric ids arrive as strings, for
                    // example 7 becomes "7".
                    List<String> ids = new ArrayList<>(petIds.size());
                    for (Object obj : petIds) {
                        ids.add(obj.toString());
                    }
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        instance.syncPets(ids);
                    } else if (!ids.isEmpty()) {
                        String dockMode = PetOverlayService.defaultDockMode;
                        PetOverlayService.defaultDockMode = dockMode;
                        NotificationFactory.startForegroundServiceCompat(ctx, new Intent(ctx, PetOverlayService.class));
                        // The instance is read again right after the start request. If it is still
                        // unset, a TaskRunnable holding the ids runs on the main thread 600 ms
                        // later.
                        PetOverlayService started = PetOverlayService.instance;
                        if (started != null) {
                            started.syncPets(ids);
                        } else {
                            new Handler(ctx.getMainLooper()).postDelayed(new TaskRunnable(ids, 0), 600L);
                        }
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1828585379:
                if (method.equals("dockNow")) {
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        Collection overlays = instance.overlays.values();
                        // Only the first controller in the map's value order is considered, and
                        // only when it is not already docked.
                        PetController petController = (PetController) (overlays.isEmpty() ? null : overlays.iterator().next());
                        if (petController != null && !petController.docked) {
                            // Example: x 100 and width 200 give a centre at 200; on a 1080-wide
                            // screen that is below 540, so direction -1 is passed. A centre at or
                            // past half the width passes 1.
                            int x = petController.params().x;
                            // dock to the screen edge nearest to the pet's centre
                            petController.dock(null, petController.params().width / 2 + x < instance.getScreenBounds().width() / 2 ? -1 : 1);
                        }
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1886428608:
                if (method.equals("extractVideoFrames")) {
                    String path = (String) call.argument("path");
                    if (path == null) {
                        path = "";
                    }
                    Integer maxFramesArg = (Integer) call.argument("maxFrames");
                    // Defaults are 12 frames and 256-pixel cells. These arguments are cast to
                    // Integer, so a non-Integer number would throw here.
                    int maxFrames = maxFramesArg != null ? maxFramesArg.intValue() : 12;
                    Integer cellSizeArg = (Integer) call.argument("cellSize");
                    int cellSize = cellSizeArg != null ? cellSizeArg.intValue() : 256;
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    List frames = ListHolder.EMPTY;
                    try {
                        mediaMetadataRetriever.setDataSource(path);
                        // The metadata string is parsed as a duration in milliseconds. A missing
                        // or unparsable value gives 0, and then no frames are taken.
                        String extractMetadata = mediaMetadataRetriever.extractMetadata(9);
                        Long longOrNull = extractMetadata != null ? NumberParser.toLongOrNull(extractMetadata) : null;
                        long durationMs = longOrNull != null ? longOrNull.longValue() : 0L;
                        if (durationMs > 0) {
                            ArrayList extracted = new ArrayList<>();
                            for (int i = 1; i <= maxFrames; i++) {
                                // Frames are spaced evenly, leaving out both ends, and the time is
                                // given in microseconds. With 12 frames and 13000 ms, frame i
                                // lands at i*13000*1000/13 µs, which is 1 s through 12 s.
                                Bitmap frameAtTime = mediaMetadataRetriever.getFrameAtTime(((i * durationMs) * 1000) / (maxFrames + 1), 3);
                                if (frameAtTime != null) {
                                    Bitmap bitmap = frameAtTime;
                                    // Frames larger than the cell are scaled to fit and keep their
                                    // aspect ratio. For example, 1920x1080 with cell 256 takes
                                    // min(0.133, 0.237) and becomes 256x144; smaller frames are
                                    // not enlarged.
                                    if (bitmap.getWidth() > cellSize || bitmap.getHeight() > cellSize) {
                                        float min = Math.min((float) cellSize / bitmap.getWidth(), (float) cellSize / bitmap.getHeight());
                                        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * min), (int) (bitmap.getHeight() * min), true);
                                    }
                                    // The original frame is recycled only when a scaled copy
                                    // replaced it; otherwise the same bitmap is recycled once
                                    // after encoding.
                                    if (bitmap != frameAtTime) {
                                        frameAtTime.recycle();
                                    }
                                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                    // Each frame is encoded as PNG bytes. Frames the retriever
                                    // returns as null are skipped, so the list can be shorter than
                                    // maxFrames.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                    bitmap.recycle();
                                    extracted.add(byteArrayOutputStream.toByteArray());
                                }
                            }
                            frames = extracted;
                        }
                    } catch (Exception e) {
                        // Any failure while reading the video reports an empty list instead of an
                        // error, so the caller cannot tell a failure from a video with no frames.
                        frames = ListHolder.EMPTY;
                    } finally {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Exception e) {
                            // release() declares IOException on newer platforms; pass it on unchecked
                            throw OverlayMethodHandler.<RuntimeException>rethrowUnchecked(e);
                        }
                    }
                    r.success(Collections.singletonMap("frames", frames));
                    return;
                }
                break;
            case 1888922524:
                if (method.equals("recenterPets")) {
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        Rect screen = instance.getScreenBounds();
                        Collection overlays = instance.overlays.values();
                        Iterator it = overlays.iterator();
                        while (it.hasNext()) {
                            PetController controller = (PetController) it.next();
                            // A docked pet is undocked first, so it leaves the edge state before
                            // being moved.
                            if (controller.docked) {
                                controller.undock();
                            }
                            int width = screen.width();
                            int height = screen.height();
                            // Every animation (the undock's too) is stopped first, so none of them
                            // overrides the new position; gravity last, as their ends start it.
                            controller.cancelAnimators();
                            controller.cancelSnap();
                            controller.cancelMove();
                            controller.stopOrbit();
                            ValueAnimator valueAnimator = controller.gravityAnimator;
                            if (valueAnimator != null) {
                                valueAnimator.cancel();
                            }
                            controller.gravityAnimator = null;
                            // Each pet takes its menu size. For example, on a 1080x2400 screen
                            // with menu width 300 it goes to x 390 and y 800; a menu wider than
                            // the screen is pinned to x 0.
                            controller.params().width = controller.menuWidth();
                            controller.params().height = controller.menuHeight();
                            controller.params().x = Math.max(0, (width - controller.params().width) / 2);
                            controller.params().y = height / 3;
                            controller.updateLayout();
                            // The pet falls from its new spot starting at speed 0.
                            controller.startGravity(0.0f);
                        }
                    }
                    r.success(null);
                    return;
                }
                break;
            case 1918905838:
                if (method.equals("stopOverlay")) {
                    // stopService works whether or not the service is running, and success is
                    // always reported.
                    ctx.stopService(new Intent(ctx, PetOverlayService.class));
                    r.success(null);
                    return;
                }
                break;
            case 1984784677:
                if (method.equals("setMode")) {
                    String mode = (String) call.argument("mode");
                    if (mode == null) {
                        // A missing mode becomes "free" and is sent to every pet by passing a null
                        // petId.
                        mode = "free";
                    }
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        instance.sendToPet(null, "setMode", Collections.singletonMap("mode", mode));
                    }
                    r.success(null);
                    return;
                }
                break;
            case 2088825778:
                if (method.equals("setPassThrough")) {
                    Boolean enabledArg = (Boolean) call.argument("enabled");
                    // A missing flag turns pass-through off.
                    boolean enabled = enabledArg != null ? enabledArg.booleanValue() : false;
                    PetOverlayService instance = PetOverlayService.instance;
                    if (instance != null) {
                        instance.setPassThrough(enabled);
                    }
                    r.success(null);
                    return;
                }
                break;
        }
        // Reached only after a case's name check failed or no case matched, telling the caller
        // that this method does not exist here.
        r.notImplemented();
    }

    @Override
    public void reply(Object reply) {
        // This handler's target is another OverlayMethodHandler, and that handler's target is the
        // key-event callback that finally gets the flag.
        OverlayMethodHandler inner = (OverlayMethodHandler) this.target;
        boolean handled = false;
        // A null reply, or a JSON reply without a valid "handled" boolean, reports the event as
        // not handled. A JSON parse error is logged, not thrown.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventCallback) inner.target).onHandled(handled);
    }

    /** Throws the given exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so a checked exception passes out unchanged. The
        // RuntimeException return type exists only so callers can write "throw" before the call.
        throw (T) thrown;
    }
}
