/*
 * Map lookup that throws NoSuchElementException for a missing key instead of returning null.
 */
package collections;

import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

abstract class MapExtensions {

    public static final Object getOrFail(Map map, Object key) {
        Intrinsics.checkNotNullParameter(map, "<this>");
        Object value = map.get(key);
        // A null from get is returned only when containsKey confirms the key is mapped to null.
        if (value != null || map.containsKey(key)) {
            return value;
        }
        throw new NoSuchElementException("Key " + key + " is missing in the map.");
    }
}
