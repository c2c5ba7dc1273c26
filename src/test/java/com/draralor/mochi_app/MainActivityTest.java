/*
 * Starts MainActivity under Robolectric and, from the UI end of its engine, sends two calls on the
 * "mochi/overlay" channel, one known and one unknown. Recorder collects each reply as a short
 * string, so the test can compare the exact replies, in the order they came, with a single list.
 */
package com.draralor.mochi_app;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.securestorage.DartEventSender;
import channel.MethodResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Records what a call's result was told, as "success VALUE", "error CODE" or "notImplemented". */
    public static final class Recorder implements MethodResult {
        public final List<String> replies = new ArrayList<>();
        /**
         * Holds only the most recent success result; error and notImplemented leave it as it was.
         */
        public Object value;

        @Override
        public void success(Object result) {
            value = result;
            replies.add("success " + result);
        }

        @Override
        public void error(String code, String message, Object details) {
            // The message and details are dropped, so tests can match on the error code alone.
            replies.add("error " + code);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    }

    @Test
    public void overlayChannelAnswersCallsAndRefusesUnknownOnes() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartEventSender ui = new DartEventSender(activity.engine.ui, "mochi/overlay");
        Recorder recorder = new Recorder();
        // A freshly set up activity answers false here.
        ui.invokeMethod("isOverlayRunning", Collections.emptyMap(), recorder);
        ui.invokeMethod("noSuchMethod", null, recorder);
        // The assertion comes straight after the calls, so it relies on both replies arriving
        // before invokeMethod returns, in call order.
        assertEquals(List.of("success false", "notImplemented"), recorder.replies);
    }
}
