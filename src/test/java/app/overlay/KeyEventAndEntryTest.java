/*
 * Checks that SafeEntry is a fixed map entry with its own equality, and that OverlayMethodHandler
 * turns key-event replies into a yes/no for its callback and hands back the component it wraps.
 */
package app.overlay;

import static org.junit.Assert.*;

import androidx.lifecycle.ObserverWithState;
import app.collections.SafeEntry;
import components.Component;
import java.util.*;
import keyevent.KeyEventCallback;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyEventAndEntryTest {
    @Test
    public void safeEntryIsFixedAndComparesWithItsKind() {
        ObserverWithState value = new ObserverWithState("observer");
        SafeEntry entry = new SafeEntry("k", value);
        assertEquals(entry, new SafeEntry("k", value));
        // Equality needs the same value object: a second ObserverWithState built from the same
        // string differs. A SimpleEntry with the same key and value also differs, so equals checks
        // the class.
        assertNotEquals(entry, new SafeEntry("k", new ObserverWithState("observer")));
        assertNotEquals(entry, new AbstractMap.SimpleEntry<>("k", value));
        // The hash follows the Map.Entry rule, key hash XOR value hash.
        assertEquals("k".hashCode() ^ value.hashCode(), entry.hashCode());
        assertEquals("k=" + value, entry.toString());
        assertThrows(UnsupportedOperationException.class, () -> entry.setValue(value));
    }

    @Test
    public void keyEventReplyTellsHandledAndFactoryHandsOutTarget() throws Exception {
        List<Boolean> told = new ArrayList<>();
        OverlayMethodHandler reply = new OverlayMethodHandler(new OverlayMethodHandler((KeyEventCallback) told::add));
        // Only a reply with "handled":true reports true. An empty object or null reports false.
        reply.reply(new JSONObject("{\"handled\":true}"));
        reply.reply(new JSONObject("{}"));
        reply.reply(null);
        assertEquals(List.of(true, false, false), told);
        Component component = new Component() { };
        assertSame(component, new OverlayMethodHandler(component).create(null));
    }
}
