package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries: putting one more drops the eldest.
 */
public class LimitedMap<K, V> extends LinkedHashMap<K, V> {

    private final int maxEntries;

    public LimitedMap(int maxEntries) {
        super(maxEntries + 1);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
