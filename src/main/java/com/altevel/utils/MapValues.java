/*
 * Exposes a map with string keys through AbstractValues, keeping a reference to the given map
 * rather than a copy.
 */
package com.altevel.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapValues<T> extends AbstractValues<T> {
    private final Map<String, T> map;

    public MapValues(Map<String, T> map) {
        this.map = map;
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public T getProperty(String key) {
        return map.get(key);
    }

    public Map<String, T> getMap() {
        return map;
    }

    public AbstractValues<T> getSubValues(String key) {
        Map<String, T> map = new HashMap<String, T>();
        for (String k : this.map.keySet()) {
            // Keeps the entries whose key starts with the prefix and strips it, so the prefix
            // "db." turns "db.url" into "url"; no separator is added, and a key equal to the
            // prefix becomes "".
            if (k.startsWith(key)) map.put(k.substring(key.length()), this.map.get(k));
        }
        return new MapValues<T>(map);
    }
}
