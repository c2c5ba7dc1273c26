/*
 * Runs the app as a scripted session under Robolectric. run() first hooks the overlay and pet
 * channels of every engine so that calls from the app are printed and answered. It then builds
 * MainActivity and plays the calls file one line at a time, either waiting, calling a pet's
 * channel or calling the overlay channel. After each line, host() drains the queues of started
 * services, stopped services and activities. The service and waited fields carry the overlay
 * service and the script's elapsed time from one line to the next.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;

import app.securestorage.DartEventSender;
import channel.MethodResult;
import com.draralor.mochi_app.MainActivity;
import com.draralor.mochi_app.PetOverlayService;
import engine.EngineHandle;
import engine.EngineRegistry;

/**
 * Starts the app under Robolectric and does the host's part: it creates the services the app
 * starts and destroys the ones it stops, grants the overlay permission when the app opens that
 * screen, fires alarms that fall due, and stands in for the Flutter UI by playing the calls in
 * -Dcalls=FILE (default example/calls.txt). Lines: "METHOD {json}" on the overlay channel,
 * "pet ID METHOD {json}" on a pet's channel, "wait MS". "${now+MS}" stands for a wall-clock time.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Controller of the single running overlay service, or null. host() creates it from the first
     * start intent and destroys it when it stops, and run() destroys whatever is left at the end.
     */
    private ServiceController<PetOverlayService> service;
    /** The time the waits let pass, added to this machine's clock for the calls' wall clock. */
    private long waited;
    /**
     * Notifications already printed, so each one is printed only once across the rounds and calls
     * of host().
     */
    private final Set<Notification> notified = new HashSet<>();

    @Test
    public void run() throws Exception {
        // Set before the activity is built, so both the app's engine and every pet engine started
        // later get handlers. Each incoming call is printed with its owner and answered with
        // success(null).
        EngineHandle.onStart = engine -> {
            for (String channel : new String[]{"mochi/overlay", "mochi/pet"}) {
                new DartEventSender(engine.ui, channel).invokeCallback((call, result) -> {
                    System.out.println("UI <- " + owner(engine) + " " + call.method + " " + show(call.arguments));
                    result.success(null);
                });
            }
        };
        ShadowAlarmManager.setAutoSchedule(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartEventSender overlay = new DartEventSender(activity.engine.ui, "mochi/overlay");
        String file = System.getProperty("calls", "example/calls.txt");
        // Example: with the clock at T and waited at 2000, "${now+500}" becomes T+2500, so times
        // keep in step with the waits that came before.
        Pattern now = Pattern.compile("\\$\\{now\\+(\\d+)}");
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher m = now.matcher(line);
            StringBuffer expanded = new StringBuffer();
            while (m.find()) {
                m.appendReplacement(expanded, String.valueOf(System.currentTimeMillis() + waited + Long.parseLong(m.group(1))));
            }
            line = m.appendTail(expanded).toString();
            System.out.println("> " + line);
            // A limit of four keeps a pet call's JSON whole in words[3] even when it holds spaces.
            // For example, 'pet 1 feed {"a": 1}' splits into pet, 1, feed and '{"a": 1}'.
            String[] words = line.split(" ", 4);
            if (words[0].equals("wait")) {
                // Idling the main looper for MS runs the tasks and timed work posted within that
                // span.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
                waited += Long.parseLong(words[1]);
                // Auto-schedule times every alarm on Robolectric's elapsed clock, and the app reads
                // this machine's clock, which waits do not move: wall-clock alarms due fire here.
                ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    // Type values up to RTC are RTC_WAKEUP and RTC, which are wall-clock alarms.
                    // An alarm fires once its trigger time is at or before the clock plus all the
                    // time waited so far.
                    if (alarm.getType() <= AlarmManager.RTC && alarm.getTriggerAtMs() <= System.currentTimeMillis() + waited) {
                        alarms.fireAlarm(alarm);
                    }
                }
            } else if (words[0].equals("pet")) {
                // Pet engines are registered under this prefix plus the pet id. An unknown id
                // skips the line and also skips host() for it.
                EngineHandle engine = EngineRegistry.getInstance().get("pet_overlay_engine-" + words[1]);
                if (engine == null) {
                    System.out.println("  no pet " + words[1]);
                    continue;
                }
                new DartEventSender(engine.ui, "mochi/pet").invokeMethod(words[2], json(words.length > 3 ? words[3] : "{}"), printer());
            } else {
                // A limit of two keeps everything after the method name as one JSON text; with no
                // text, the call gets an empty map.
                String[] call = line.split(" ", 2);
                overlay.invokeMethod(call[0], json(call.length > 1 ? call[1] : "{}"), printer());
            }
            // Runs after every line, waits included, because a call or a fired alarm can start or
            // stop the service or open a screen.
            host();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /** What the system would do after a call: start and stop services, show screens. */
    private void host() {
        Application app = RuntimeEnvironment.getApplication();
        // Up to 20 rounds, because handling one step can queue another; for example, creating the
        // service may post work or start a screen. A round with nothing queued, and no service
        // that stopped itself, ends the loop.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (notified.add(n)) {
                    System.out.println("host: notification " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            Intent stopped = shadowOf(app).getNextStoppedService();
            Intent screen = shadowOf(app).getNextStartedActivity();
            if (started == null && stopped == null && screen == null && (service == null || !shadowOf(service.get()).isStoppedBySelf())) {
                return;
            }
            // A start intent that arrives while the service exists is taken off the queue and not
            // used, so the running instance stays.
            if (started != null && service == null) {
                System.out.println("host: starting the overlay service");
                service = Robolectric.buildService(PetOverlayService.class, started).create().startCommand(0, 1);
            }
            // Covers both stopService and the service's own stopSelf. Setting the field to null
            // afterwards keeps a later round or run() from destroying the service twice.
            if ((stopped != null || (service != null && shadowOf(service.get()).isStoppedBySelf())) && service != null) {
                System.out.println("host: stopping the overlay service");
                service.destroy();
                service = null;
            }
            if (screen != null) {
                System.out.println("host: screen " + screen.getAction() + " " + (screen.getData() != null ? screen.getData() : ""));
                // Opening the overlay permission screen counts as the user granting it, so the
                // app's next canDrawOverlays check passes.
                if ("android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(screen.getAction())) {
                    ShadowSettings.setCanDrawOverlays(true);
                    System.out.println("host: the user grants the overlay permission");
                }
            }
        }
    }

    /**
     * Finds the engine's registry key by identity, for example "pet_overlay_engine-3" becomes "pet
     * 3". An engine that is not registered is the app's own.
     */
    private static String owner(EngineHandle engine) {
        for (Map.Entry<String, EngineHandle> e : EngineRegistry.getInstance().engines.entrySet()) {
            if (e.getValue() == engine) {
                return e.getKey().replace("pet_overlay_engine-", "pet ");
            }
        }
        return "app";
    }

    /**
     * Prints a call's outcome: "=" with the shown value on success, "!" on an error or a method
     * the other side lacks.
     */
    private static MethodResult printer() {
        return new MethodResult() {
            @Override
            public void success(Object result) {
                System.out.println("  = " + show(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                System.out.println("  ! " + code + ": " + message);
            }

            @Override
            public void notImplemented() {
                System.out.println("  ! not implemented");
            }
        };
    }

    /**
     * Byte arrays are shown only by their length. Maps and lists are shown item by item,
     * recursively, so any nested byte arrays also print as a size.
     */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        if (value instanceof Map) {
            List<String> parts = new ArrayList<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                parts.add(e.getKey() + "=" + show(e.getValue()));
            }
            return "{" + String.join(", ", parts) + "}";
        }
        if (value instanceof List) {
            List<String> parts = new ArrayList<>();
            for (Object item : (List<?>) value) {
                parts.add(show(item));
            }
            return parts.toString();
        }
        return String.valueOf(value);
    }

    /**
     * The text must be a JSON object, otherwise JSONObject throws and run() stops.
     */
    private static Object json(String text) throws Exception {
        return plain(new JSONObject(text));
    }

    /**
     * Converts recursively into HashMap and ArrayList and turns JSONObject.NULL into null.
     * Strings, numbers and booleans pass through unchanged.
     */
    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(plain(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
