package com.draralor.mochi_app;

import app.overlay.AppInstallHelper;
import app.overlay.NotificationFactory;
import app.overlay.PetController;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

import tuple.KeyValuePair;

import collection.MapUtil;

/**
 * Вызывается системой в момент срабатывания сохранённого таймера —
 * показывает уведомление и при необходимости назначает следующий повтор.
 */
public final class TimerReceiver extends BroadcastReceiver {

    /**
     * Runs once per alarm. The next alarm is only scheduled at the end, so an exception before
     * then ends the repeat chain.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        if (title == null) title = "Mochi";
        String text = intent.getStringExtra("text");
        if (text == null) text = "";
        boolean repeatDaily = intent.getBooleanExtra("repeatDaily", false);
        long repeatIntervalMs = intent.getLongExtra("repeatIntervalMs", 0L);
        // Default -1 allows every day. DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (day + 5)
        // % 7 maps Monday (2) to bit 0 and Sunday (1) to bit 6. A mask of 31 (bits 0-4) therefore
        // allows Monday to Friday.
        int workDaysMask = intent.getIntExtra("workDaysMask", -1);

        // Маска рабочих дней: бит 0 — понедельник, бит 6 — воскресенье;
        // отрицательная маска — без ограничений. В неотмеченный день
        // напоминание не показывается, но повтор всё равно назначается ниже.
        if (workDaysMask < 0
                || ((1 << ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7)) & workDaysMask) != 0) {
            NotificationManager nm =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationFactory.noOpInit();
            // The channel is registered on every delivery. On Android 8 and later a notification
            // on an unregistered channel is not shown, and creating an existing channel again is
            // allowed.
            nm.createNotificationChannel(NotificationFactory.createTimerChannel());

            // Request code id keeps one PendingIntent per timer. FLAG_IMMUTABLE is required on
            // Android 12 and later.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, id, new Intent(context, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = NotificationFactory.createTimerNotificationBuilder(context)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build();

            // Если оверлей-сервис запущен, питомцы отстыковываются и сами
            // показывают напоминание; уведомление тогда отправляется, только
            // если включена настройка reminderNotify. Без сервиса — обычное
            // уведомление.
            PetOverlayService overlay = PetOverlayService.instance;
            boolean reminderNotify = context.getSharedPreferences("mochi_overlay", Context.MODE_PRIVATE)
                    .getBoolean("reminderNotify", false);

            if (overlay != null) {
                // Docked pets are collected first and undocked in a second pass, so undock() never
                // runs while overlays is being iterated.
                ArrayList<PetController> toUndock = new ArrayList<PetController>();
                for (PetController petToCheck : overlay.overlays.values()) {
                    if (petToCheck.docked) {
                        toUndock.add(petToCheck);
                    }
                }
                for (PetController petToUndock : toUndock) {
                    petToUndock.undock();
                }
                overlay.sendToPet(null, "playAction",
                        MapUtil.mapOf(new KeyValuePair[] {
                                new KeyValuePair("action", "greet"),
                                new KeyValuePair("text", text),
                                new KeyValuePair("seconds", 10),
                                new KeyValuePair("tap", "journal")}));
                if (reminderNotify) {
                    // The notification id equals the timer id, so a later firing of the same timer
                    // replaces this notification instead of adding another.
                    nm.notify(id, notification);
                }
            } else {
                nm.notify(id, notification);
            }
        }

        // Interval repeats take precedence over daily ones. Both carry the mask forward and base
        // the next time on now, not on the planned time, so delivery delays add up.
        if (repeatIntervalMs > 0) {
            AppInstallHelper.scheduleTimerAlarm(context, id,
                    System.currentTimeMillis() + repeatIntervalMs, title, text,
                    false, repeatIntervalMs, workDaysMask);
        } else if (repeatDaily) {
            AppInstallHelper.scheduleTimerAlarm(context, id,
                    System.currentTimeMillis() + 86400000L, title, text,
                    true, 0L, workDaysMask);
        }
    }
}
