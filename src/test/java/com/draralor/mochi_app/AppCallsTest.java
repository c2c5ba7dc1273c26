/*
 * Drives MainActivity through calls on the mochi/overlay channel and checks their Android effects
 * under Robolectric: alarms and the notifications they post, greetings sent to overlay pets, share
 * and install intents, shared-file import, video frame extraction, and settings screens with their
 * fallbacks. Helpers start the activity, send one call and return its reply value, fire the next
 * alarm and drain the main looper, and read the next started activity.
 */
package com.draralor.mochi_app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import app.securestorage.DartEventSender;
import engine.EngineRegistry;

/** The app's own calls on the overlay channel: reminders, share, install, imports, frames, screens. */
@RunWith(RobolectricTestRunner.class)
public class AppCallsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    final NotificationManager nm = app.getSystemService(NotificationManager.class);
    final MainActivityTest.Recorder r = new MainActivityTest.Recorder();
    ActivityController<MainActivity> activity;
    ServiceController<PetOverlayService> service;

    /**
     * Destroys the service if a test started one and clears the static import buffer, which would
     * otherwise leak into later tests.
     */
    @After
    public void tearDown() {
        if (service != null) service.destroy();
        MainActivity.importedBytes = null;
    }

    MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return activity.get();
    }

    /**
     * Starts the activity on first use, pairs the arguments as key then value, sends the call from
     * the engine's ui messenger and returns the recorder's value.
     */
    Object call(String method, Object... kv) {
        if (activity == null) start(null);
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        new DartEventSender(activity.get().engine.ui, "mochi/overlay").invokeMethod(method, args, r);
        return r.value;
    }

    /**
     * Fires the earliest scheduled alarm, then idles the main looper so work posted by the
     * receiver runs before the assertions.
     */
    void fire() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent screen() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void reminderFallsDueAsNotificationAndCanBeCancelled() {
        // One minute ahead, so the call does not treat the time as past.
        long at = System.currentTimeMillis() + 60000;
        call("scheduleAlarm", "id", 7, "triggerAtMs", at, "title", "Tea", "text", "Time for tea");
        // A wake-up alarm on wall-clock time at exactly the given trigger.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().getType());
        assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        fire();
        // The alarm id doubles as the notification id.
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("mochi_timer", n.getChannelId());
        assertNotNull(nm.getNotificationChannel("mochi_timer"));
        assertEquals("Tea", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for tea", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A one-off alarm leaves nothing scheduled after it fires; rescheduling and then
        // cancelling by id removes it again.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        call("scheduleAlarm", "id", 7, "triggerAtMs", at);
        call("cancelAlarm", "id", 7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void reminderWhileOverlayRunsUndocksAndPetsGreet() {
        // Overlay permission lets startOverlay start the service, which is then built from the
        // started intent.
        ShadowSettings.setCanDrawOverlays(true);
        call("startOverlay");
        service = Robolectric.buildService(PetOverlayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // syncPets creates one engine per pet id, registered as pet_overlay_engine-<id>; each pet
        // channel's handler records playAction arguments.
        call("syncPets", "petIds", List.of("a", "b"));
        List<Object> greetings = new ArrayList<>();
        for (String id : List.of("a", "b")) {
            new DartEventSender(EngineRegistry.getInstance().get("pet_overlay_engine-" + id).ui, "mochi/pet").invokeCallback((c, res) -> {
                if (c.method.equals("playAction")) greetings.add(c.arguments);
                res.success(null);
            });
        }
        // Docking pet a first shows that a reminder undocks it.
        service.get().overlays.get("a").dock(null, 1);
        long at = System.currentTimeMillis() + 60000;
        call("scheduleAlarm", "id", 3, "triggerAtMs", at, "text", "Stretch");
        fire();
        assertFalse(service.get().overlays.get("a").docked);
        Map<String, Object> greet = Map.of("action", "greet", "text", "Stretch", "seconds", 10, "tap", "journal");
        // While the overlay runs, each pet gets the same greet action with the text, 10 seconds
        // and a journal tap target, and no notification is posted.
        assertEquals(List.of(greet, greet), greetings);
        assertNull(shadowOf(nm).getNotification(3));
        // Turning on reminderNotify makes the same reminder also post a notification.
        call("setOverlayConfig", "reminderNotify", true);
        call("scheduleAlarm", "id", 3, "triggerAtMs", at, "text", "Stretch");
        fire();
        assertNotNull(shadowOf(nm).getNotification(3));
    }

    @Test
    public void reminderRulesPastTimeDefaultsWorkDaysAndRepeats() {
        long now = System.currentTimeMillis();
        // A trigger in the past is answered with success but schedules nothing.
        call("scheduleAlarm", "id", 1, "triggerAtMs", now - 1);
        assertEquals(List.of("success null"), r.replies);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Without id, title or text, the notification uses id 0, title Mochi and empty text.
        call("scheduleAlarm", "triggerAtMs", now + 60000);
        fire();
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Mochi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Monday is bit 0, Sunday bit 6.
        int today = 1 << (LocalDate.now().getDayOfWeek().getValue() - 1);
        call("scheduleAlarm", "id", 2, "triggerAtMs", now + 60000, "repeatDaily", true, "repeatIntervalMs", 5000, "workDaysMask", 127 & ~today);
        // Today is excluded, so no notification; the interval repeat is still rescheduled 5
        // seconds on, with repeatDaily false in its intent.
        fire();
        assertNull(shadowOf(nm).getNotification(2));
        Intent next = next(now + 5000);
        assertFalse(next.getBooleanExtra("repeatDaily", true));
        call("cancelAlarm", "id", 2);
        // The interval repeat keeps the days too (delivered as is: Robolectric would merge the
        // extras of a scheduled one).
        new TimerReceiver().onReceive(app, new Intent().putExtra("id", 5).putExtra("repeatIntervalMs", 5000L).putExtra("workDaysMask", 127 & ~today));
        assertEquals(127 & ~today, next(now + 5000).getIntExtra("workDaysMask", -1));
        call("cancelAlarm", "id", 5);
        // A daily repeat whose mask includes today notifies and reschedules one day later, keeping
        // the mask.
        call("scheduleAlarm", "id", 4, "triggerAtMs", now + 60000, "repeatDaily", true, "workDaysMask", today);
        fire();
        assertNotNull(shadowOf(nm).getNotification(4));
        assertEquals(today, next(now + 86400000L).getIntExtra("workDaysMask", -1));
    }

    /** The one alarm left, which must fall due about at the time given; its intent. */
    Intent next(long at) {
        ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Tolerance of ten seconds either side of the expected time.
        assertEquals(at, alarm.getTriggerAtMs(), 10000);
        return shadowOf(alarm.operation).getSavedIntent();
    }

    @Test
    public void shareTextOpensChooserWithPlainTextSend() {
        // The chooser wraps a plain-text send carrying the text, with the title as subject.
        call("shareText", "title", "Note", "text", "hello");
        Intent chooser = screen();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Note", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void installApkCommitsSessionAndReceiverLogsResult() throws Exception {
        // A missing file is answered with error NO_FILE; a real file commits an install session
        // and answers true.
        call("installApk", "path", "/no/such.apk");
        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        assertEquals(true, call("installApk", "path", apk.getPath()));
        assertEquals(List.of("error NO_FILE", "success true"), r.replies);
        // The commit's answer reaches the receiver (Robolectric's comes at once, with no status).
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("InstallResult").size());
    }

    @Test
    public void installRulesFailureAndUserConfirmation() throws Exception {
        // A directory path fails with error INSTALL_FAIL.
        call("installApk", "path", Files.createTempDirectory("dir").toString());
        assertEquals(List.of("error INSTALL_FAIL"), r.replies);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // Three broadcasts: pending user action starts the confirmation intent in a new task,
        // success logs a success line, and one with no status extra logs failure code 1 with the
        // message.
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        app.sendBroadcast(new Intent(app, InstallResultReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent shown = screen();
        assertEquals(confirm.getAction(), shown.getAction());
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("Install succeeded", ShadowLog.getLogsForTag("InstallResult").get(0).msg);
        assertEquals("Install failed (1): bad", ShadowLog.getLogsForTag("InstallResult").get(1).msg);
    }

    @Test
    public void sharedFileWaitsForUiOnceAndIsPushedWhileUp() throws Exception {
        File file = File.createTempFile("clip", ".gif");
        Files.write(file.toPath(), new byte[] {4, 5});
        // Started with a shared stream, the activity keeps the file's bytes and name until
        // getPendingShare hands them over once.
        MainActivity a = start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)));
        Map<?, ?> share = (Map<?, ?>) call("getPendingShare");
        assertArrayEquals(new byte[] {4, 5}, (byte[]) share.get("bytes"));
        assertEquals(file.getName(), share.get("name"));
        assertNull(call("getPendingShare"));
        List<String> pushed = new ArrayList<>();
        new DartEventSender(a.engine.ui, "mochi/overlay").invokeCallback((c, res) -> {
            pushed.add(c.method + " " + ((Map<?, ?>) c.arguments).get("name") + " " + (MainActivity.importedBytes != null));
            res.success(null);
        });
        // A new VIEW intent while the UI is up pushes onSharedFile at once, with importedBytes set
        // during the push and cleared afterwards.
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertEquals(List.of("onSharedFile " + file.getName() + " true"), pushed);
        assertNull(MainActivity.importedBytes);
    }

    @Test
    public void extractVideoFramesGivesScaledPngsOrNothing() {
        ShadowMediaMetadataRetriever.addMetadata("/v.mp4", 9, "3000");
        // Frames at 1 s and 2 s; with cellSize 100 the 400x200 frame scales to 100x50, keeping its
        // ratio, while the 50x40 frame already fits and keeps its size.
        ShadowMediaMetadataRetriever.addFrame("/v.mp4", 1000000L, Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addFrame("/v.mp4", 2000000L, Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888));
        List<?> frames = (List<?>) ((Map<?, ?>) call("extractVideoFrames", "path", "/v.mp4", "maxFrames", 2, "cellSize", 100)).get("frames");
        assertEquals(List.of("100x50", "50x40"), List.of(size(frames.get(0)), size(frames.get(1))));
        // A file the retriever cannot open yields an empty frames list rather than an error.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp4"), new IllegalArgumentException());
        assertEquals(Map.of("frames", List.of()), call("extractVideoFrames", "path", "/bad.mp4"));
    }

    /** A PNG's width x height, from its header. */
    static String size(Object png) {
        // After the 8-byte signature comes the IHDR chunk, whose big-endian width and height sit
        // at offsets 16 and 20.
        ByteBuffer b = ByteBuffer.wrap((byte[]) png);
        assertEquals(0x89504e47, b.getInt(0));
        return b.getInt(16) + "x" + b.getInt(20);
    }

    @Test
    public void systemScreensAndChecks() {
        String pkg = app.getPackageName();
        // checkBatteryOpt reports whether the app is exempt from battery optimization;
        // requestBatteryOpt opens the exemption request for this package.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        assertEquals(true, call("checkBatteryOpt"));
        call("requestBatteryOpt");
        Intent s = screen();
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS " + "package:" + pkg, s.getAction() + " " + s.getData());
        // checkNotif follows the POST_NOTIFICATIONS grant.
        shadowOf(app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(false, call("checkNotif"));
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        assertEquals(true, call("checkNotif"));
        call("openNotifSettings");
        assertEquals(pkg, screen().getStringExtra("android.provider.extra.APP_PACKAGE"));
        // Without activity checking every start succeeds, so the call opens a vendor autostart
        // screen in another package and answers true.
        assertEquals(true, call("openAutostartSettings"));
        assertEquals("com.miui.securitycenter", screen().getComponent().getPackageName());
    }

    @Test
    public void systemScreenFallbacksWhenScreensAreMissing() {
        // Activity checking makes a start fail unless the intent resolves, so only intents
        // registered by resolvable() can open.
        shadowOf(app).checkActivities(true);
        String pkg = app.getPackageName();
        // When the exemption request cannot resolve, requestBatteryOpt falls back to the battery
        // optimization list.
        resolvable(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        call("requestBatteryOpt");
        assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", screen().getAction());
        // With no vendor screen resolvable, openAutostartSettings opens the app details page and
        // answers false; once a vendor screen resolves, it opens that and answers true.
        resolvable(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + pkg)));
        assertEquals(false, call("openAutostartSettings"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", screen().getAction());
        resolvable(new Intent().setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        assertEquals(true, call("openAutostartSettings"));
        assertEquals("com.vivo.permissionmanager", screen().getComponent().getPackageName());
    }

    /**
     * Registers a match for the intent so the package manager resolves it while activity checking
     * is on.
     */
    void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "settings";
        info.activityInfo.name = "Screen";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
