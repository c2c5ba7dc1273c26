package collection;

import java.util.LinkedHashMap;
import java.util.Map;

import tuple.KeyValuePair;

/** Builds insertion-ordered maps from pairs. */
public final class MapUtil {
    public static <K, V> Map<K, V> mapOf(KeyValuePair<? extends K, ? extends V>... pairs) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>(mapCapacity(pairs.length));
        putAll(map, pairs);
        return map;
    }

    /** A hash map capacity that holds the given count without resizing. */
    public static int mapCapacity(int count) {
        // 2 gives 3 and 6 gives 9, so the 0.75 load factor is never crossed while the pairs are
        // added.
        return count < 3 ? count + 1 : (int) (count / 0.75f + 1.0f);
    }

    public static <K, V> void putAll(Map<? super K, ? super V> map, KeyValuePair<? extends K, ? extends V>[] pairs) {
        for (KeyValuePair<? extends K, ? extends V> pair : pairs) {
            // A repeated key keeps its first position but takes the later value.
            map.put(pair.first, pair.second);
        }
    }
}
