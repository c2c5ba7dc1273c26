/*
 * Redraws the clock overlay's text about thirty times a second by reposting itself on the
 * overlay's handler. Each tick builds the current time, an optional countdown to a daily target
 * and an optional network-latency line, all from fields on ClockOverlay that other code writes.
 * When the target is reached, it turns the text to the alert colour and sends a one-time greet
 * action to the pet through the service.
 */
package app.overlay;

import android.widget.TextView;

import com.draralor.mochi_app.PetOverlayService;

import java.util.Arrays;
import java.util.Calendar;

import collection.MapUtil;
import tuple.KeyValuePair;

public final class ClockTicker implements Runnable {
    public final ClockOverlay overlay;

    public ClockTicker(ClockOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public final void run() {
        ClockOverlay overlay = this.overlay;
        TextView view = overlay.view;
        // A null view skips drawing but still reaches the repost below, so ticking continues until
        // this runnable is removed from the handler.
        if (view != null) {
            Calendar calendar = Calendar.getInstance();
            String text;
            if (overlay.showMs) {
                // The time uses a 24-hour clock, so 2:05:09.7 pm shows as 14:05:09.700.
                text = String.format("%02d:%02d:%02d.%03d", calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                        calendar.get(Calendar.MILLISECOND));
            } else {
                text = String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
            }

            boolean alert = false;
            // targetMsOfDay is a millisecond offset from midnight; a negative value turns the
            // countdown off.
            if (overlay.targetMsOfDay >= 0) {
                // This is today's local midnight, the base for the target offset.
                Calendar midnight = Calendar.getInstance();
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                midnight.set(Calendar.SECOND, 0);
                midnight.set(Calendar.MILLISECOND, 0);
                long targetTime = midnight.getTimeInMillis() + overlay.targetMsOfDay;
                long now = System.currentTimeMillis();
                long oneMinute = 60000L;
                // A target more than a minute in the past counts for tomorrow
                long target = targetTime < (now - oneMinute) ? targetTime + 86400000L : targetTime;
                // Example: target 08:00 is 28,800,000 ms. At 08:00:30 the target is only 30 s
                // past, so elapsed is -30,000 and the time-up line shows. At 08:01:01 the target
                // moves to tomorrow. The time-up state therefore lasts about one minute.
                long elapsed = target - System.currentTimeMillis();
                if (elapsed <= 0) {
                    text = text + "\n到点了！！";
                    alert = true;
                } else {
                    // Example: elapsed 3,725,042 ms splits into 1 h, 2 min, 5 s and 42 ms, shown
                    // as 01:02:05.042.
                    long hours = elapsed / 3600000L;
                    long minutes = (elapsed % 3600000L) / 60000L;
                    long seconds = (elapsed % 60000L) / 1000L;
                    long millis = elapsed % 1000L;
                    // The text switches to the alert colour during the last ten seconds, before
                    // the target is reached.
                    alert = elapsed < 10000L;
                    if (overlay.showMs) {
                        text = text + "\n倒计时 " + String.format("%02d:%02d:%02d.%03d", Arrays.copyOf(new Object[]{hours, minutes, seconds, millis}, 4));
                    } else {
                        text = text + "\n倒计时 " + String.format("%02d:%02d:%02d", Arrays.copyOf(new Object[]{hours, minutes, seconds}, 3));
                    }
                }

                // greeted makes the greeting go out once per target; it is not cleared here.
                if (elapsed <= 0 && !overlay.greeted) {
                    overlay.greeted = true;
                    PetOverlayService service = overlay.service;
                    KeyValuePair[] pairs = new KeyValuePair[]{
                        new KeyValuePair("action", "greet"),
                        new KeyValuePair("text", "到点了！冲！"),
                        new KeyValuePair("seconds", 8)
                    };
                    // The first argument is passed as null. The map tells the pet to play the
                    // greet action with the given text for 8 seconds.
                    service.sendToPet(null, "playAction", MapUtil.mapOf(pairs));
                }
            }

            if (overlay.probeEnabled) {
                // A non-negative latencyMs is latency in ms, -1 means the probe timed out, and
                // any other negative value is shown as --.
                text = text + (overlay.latencyMs >= 0 ? "\n延迟 " + overlay.latencyMs + "ms" : (overlay.latencyMs == -1 ? "\n延迟 超时" : "\n延迟 --"));
            }

            view.setText(text);
            // The alert colour is -44462, and -1 is opaque white as an ARGB int.
            view.setTextColor(alert ? -44462 : -1);
        }
        // A 33 ms delay gives roughly 30 updates per second, which keeps the millisecond display
        // moving.
        overlay.handler.postDelayed(this, 33L);
    }
}
