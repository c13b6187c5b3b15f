/*
 * Checks that getSubValues on the Properties-backed values and on the Map-backed values keeps only
 * the keys that start with the prefix, and strips that prefix from them.
 */
package com.altevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValuesTest {

    @Test
    public void propertyValuesGiveTheKeysUnderAPrefix() {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("db.url", "jdbc:h2:mem:x");
        p.setProperty("db.user", "sa");
        p.setProperty("mail.host", "localhost");
        // Only db.url and db.user start with "db.", so the view holds url and user, and mail.host
        // is absent from it.
        AbstractValues<String> db = new PropertyValues(p).getSubValues("db.");
        assertEquals("jdbc:h2:mem:x", db.getProperty("url"));
        assertEquals(2, db.keySet().size());
        assertNull(db.getProperty("mail.host"));
    }

    @Test
    public void mapValuesGiveTheKeysUnderAPrefix() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("pool.size", 5);
        map.put("size", 1);
        // The key "size" has no prefix, so it stays out: the view has one key, and size reads 5
        // rather than 1.
        AbstractValues<Integer> pool = new MapValues<Integer>(map).getSubValues("pool.");
        assertEquals(Integer.valueOf(5), pool.getProperty("size"));
        assertEquals(1, pool.keySet().size());
    }
}
