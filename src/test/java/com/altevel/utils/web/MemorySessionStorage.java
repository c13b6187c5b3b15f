/*
 * Keeps saved session attributes in a static map keyed by id and counts context start and stop
 * callbacks, so tests outside the web application can read both.
 */
package com.altevel.utils.web;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContextEvent;

/** The test application's SessionStorage: attributes kept in memory by id. */
public class MemorySessionStorage extends SessionStorage {

    /**
     * The map is static and concurrent because saves can come from several request threads. load
     * gives null for an id never saved, and save stores the map passed in.
     */
    static final Map<String, HashMap<String, Object>> saved = new ConcurrentHashMap<String, HashMap<String, Object>>();
    static final java.util.concurrent.atomic.AtomicInteger starts = new java.util.concurrent.atomic.AtomicInteger();
    static final java.util.concurrent.atomic.AtomicInteger stops = new java.util.concurrent.atomic.AtomicInteger();

    @Override
    protected HashMap<String, Object> load(String id) {
        return saved.get(id);
    }

    @Override
    protected void save(String id, HashMap<String, Object> map) {
        saved.put(id, map);
    }

    @Override
    protected void onContextInitialized(ServletContextEvent event) {
        starts.incrementAndGet();
    }

    @Override
    protected void onContextDestroyed(ServletContextEvent event) {
        stops.incrementAndGet();
    }
}
