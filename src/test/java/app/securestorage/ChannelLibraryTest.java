/*
 * Checks channel plumbing built on DartEventSender: two BinaryMessenger objects linked as peers
 * carry method calls one way and replies back, a handler can run on a supplied task queue, and
 * clearing a handler leaves callers with notImplemented. Also checks how ChannelCall appends
 * result and error entries, and how buildSpannable turns text plus attribute ranges into Android
 * spans.
 */
package app.securestorage;

import static org.junit.Assert.*;

import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import app.overlay.AppInstallHelper;
import channel.BinaryMessenger;
import channel.StandardMethodCodec;
import com.draralor.mochi_app.MainActivityTest.Recorder;
import io.flutter.view.LocaleStringAttribute;
import io.flutter.view.StringAttribute;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelLibraryTest {
    @Test
    public void methodChannelDeliversCallsAndDecodesReplies() {
        // Each messenger sends to its peer, so calls from app reach handlers registered on ui and
        // replies travel back.
        BinaryMessenger app = new BinaryMessenger(), ui = new BinaryMessenger();
        app.peer = ui;
        ui.peer = app;
        List<String> seen = new ArrayList<>();
        DartEventSender served = new DartEventSender(ui, "c");
        served.invokeCallback((call, r) -> {
            seen.add(call.method + " " + call.argument("n"));
            if ("ok".equals(call.method)) r.success(call.argument("n"));
            else if ("bad".equals(call.method)) r.error("E", "m", null);
            else r.notImplemented();
        });
        DartEventSender sender = new DartEventSender(app, "c");
        Recorder rec = new Recorder();
        sender.invokeMethod("ok", Map.of("n", 3), rec);
        sender.invokeMethod("bad", null, rec);
        sender.invokeMethod("other", null, rec);
        // A null result callback still delivers the call, as "ok 4" shows, but records no reply.
        sender.invokeMethod("ok", Map.of("n", 4), null);
        assertEquals(List.of("ok 3", "bad null", "other null", "ok 4"), seen);
        assertEquals(List.of("success 3", "error E", "notImplemented"), rec.replies);

        // This channel takes a task queue as its fourth argument; its handler still answers,
        // giving the fourth recorded reply.
        DartEventSender queued = new DartEventSender(ui, "q", StandardMethodCodec.INSTANCE, new AppInstallHelper(0));
        queued.invokeCallback((call, r) -> r.success("queued"));
        new DartEventSender(app, "q").invokeMethod("m", null, rec);
        // Passing null unregisters, so once both channels clear their handlers ui has none left
        // and the next "ok" gets notImplemented.
        queued.invokeCallback(null);
        served.invokeCallback(null);
        assertTrue(ui.handlers.isEmpty());
        sender.invokeMethod("ok", null, rec);
        assertEquals("success queued", rec.replies.get(3));
        assertEquals("notImplemented", rec.replies.get(4));

        // The deferred-component handler never answers.
        new AppInstallHelper(app);
        // Constructing the helper on app registers the deferred-component handler there; the call
        // below gets no reply, so the count stays at five.
        assertTrue(app.handlers.containsKey("flutter/deferredcomponent"));
        new DartEventSender(ui, "flutter/deferredcomponent").invokeMethod("installDeferredComponent", null, rec);
        assertEquals(5, rec.replies.size());
    }

    @Test
    public void channelCallAddsEntriesUnlessLegacy() {
        Map<String, Object> args = new HashMap<>(Map.of("method", "query", "sql", "select 1"));
        // The call keeps reading the map it was given, so adding transactionId later changes
        // hasTransactionId. A non-legacy call appends {"result": value} on success and {"error":
        // {code sqlite_error, message, data}} on error.
        ChannelCall call = new ChannelCall(args, false);
        ArrayList out = new ArrayList();
        call.getResult().setState(List.of(1));
        call.addSuccessResponse(out);
        call.getResult().setError("d", "boom");
        call.addErrorResponse(out);
        assertEquals(List.of(Map.of("result", List.of(1)),
                Map.of("error", Map.of("code", "sqlite_error", "message", "boom", "data", "d"))), out);
        // A legacy call appends nothing, so the list stays at two entries.
        ChannelCall legacy = new ChannelCall(args, true);
        legacy.addSuccessResponse(out);
        legacy.addErrorResponse(out);
        assertEquals(2, out.size());
        assertEquals("query", call.getMethod());
        assertEquals("select 1", call.getArgument("sql"));
        assertFalse(call.hasTransactionId());
        args.put("transactionId", 1);
        assertTrue(call.hasTransactionId());
    }

    @Test
    public void buildSpannableSetsFragmentAndWholeTextSpans() {
        // Returns null until text is set.
        DartEventSender text = new DartEventSender(8, false);
        assertNull(text.buildSpannable());
        StringAttribute spell = new StringAttribute();
        spell.end = 5;
        spell.type = StringAttribute.Type.SPELLOUT;
        LocaleStringAttribute french = new LocaleStringAttribute();
        french.start = 6;
        french.end = 11;
        french.type = StringAttribute.Type.LOCALE;
        french.locale = "fr-FR";
        // Fields are reused here: prefsName holds the text, state the attribute list, secureRandom
        // a URL and secretKey a locale tag, the last two spanning the whole text.
        text.prefsName = "hello world";
        text.state = List.of(spell, french);
        text.secureRandom = "http://127.0.0.1/";
        text.secretKey = "de";
        // The spell-out range 0-5 becomes a verbatim TtsSpan and the locale range 6-11 a
        // LocaleSpan for fr-FR.
        SpannableString s = text.buildSpannable();
        List<String> spans = new ArrayList<>();
        for (Object span : s.getSpans(0, s.length(), Object.class)) {
            String what = span instanceof TtsSpan ? ((TtsSpan) span).getType()
                    : span instanceof URLSpan ? ((URLSpan) span).getURL()
                    : ((LocaleSpan) span).getLocale().toLanguageTag();
            spans.add(what + " " + s.getSpanStart(span) + "-" + s.getSpanEnd(span));
        }
        assertEquals(List.of("android.type.verbatim 0-5", "fr-FR 6-11", "http://127.0.0.1/ 0-11", "de 0-11"), spans);
        // Clearing the attributes and both strings leaves the text with no spans.
        text.state = null;
        text.secureRandom = "";
        text.secretKey = "";
        assertEquals(0, text.buildSpannable().getSpans(0, 11, Object.class).length);
    }
}
