/*
 * Round-trips a JRecord through its JSON text and JSON.getObject, then checks typed getters,
 * conversion of records to plain classes such as Point, defaults on type mismatch and failures on
 * bad input. The second test runs the same conversions on a record built in memory, without
 * parsing.
 */
package com.altevel.utils.web.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.utils.web.json.impl.JRecord;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class JSONTest {

    /**
     * Conversion target whose package-private fields x and y match the record keys.
     */
    public static class Point {
        int x;
        int y;
    }

    @Test
    public void recordsAndArraysBothWays() {
        JRecord record = new JRecord();
        record.set("name", "ann");
        record.set("age", 30);
        // Month 4 is May, as Calendar months start at 0; this constructor zeroes the milliseconds,
        // so the date compares equal after the text round trip.
        record.set("born", new GregorianCalendar(1990, 4, 6, 7, 8, 9).getTime());
        record.set("tags", List.of("a", "b"));
        record.set("home", Map.of("x", 1, "y", 2));
        // A null value and a null array element must survive serialization; points still has two
        // elements when read back.
        record.set("gone", null);
        record.set("points", java.util.Arrays.asList(Map.of("x", 3, "y", 4), null));

        JSONRecord read = (JSONRecord) JSON.getObject(record.toString());
        assertEquals("ann", read.getString("name"));
        assertEquals(Integer.valueOf(30), read.getInteger("age"));
        // The same stored number reads as Integer or as Long.
        assertEquals(Long.valueOf(30), read.get("age", Long.class));
        assertEquals(new GregorianCalendar(1990, 4, 6, 7, 8, 9).getTime(), read.getDate("born"));
        assertEquals(List.of("a", "b"), read.getArray("tags", String.class));
        assertEquals(2, read.getRecord("home").castTo(Point.class).y);
        assertEquals(1, read.get("home", Point.class).x);
        assertEquals(2, read.getArray("points").size());
        assertEquals(4, read.getArray("points").getRecord(0).castTo(Point.class).y);
        assertNull(read.getString("gone"));
        // A value of the wrong type gives the default: age is a number, so getString yields
        // "dflt", and name is text, so getInteger yields 7.
        assertEquals("dflt", read.getString("age", "dflt"));
        assertEquals(Integer.valueOf(7), read.getInteger("name", 7));
        assertNull(read.getArray("missing", String.class));
        assertNull(read.getDate("name"));

        record.set("name", "bob");
        assertEquals("bob", ((JSONRecord) JSON.getObject(record.toJSONString())).getString("name"));

        JSONArray array = (JSONArray) JSON.getObject("[1, \"two\", {\"x\": 5}, [true]]");
        assertEquals(Integer.valueOf(1), array.getInteger(0));
        assertEquals("two", array.getString(1));
        assertEquals(5, array.get(2, Point.class).x);
        assertEquals(Boolean.TRUE, array.getArray(3).getBoolean(0));
        // Blank text gives null, while malformed text throws.
        assertNull(JSON.getObject(" "));
        try {
            JSON.getObject("{broken");
            fail();
        } catch (RuntimeException expected) {
        }
        try {
            ((JSONRecord) JSON.getObject("{\"a\": [1, 2]}")).get("a", Point.class);
            fail("two elements can't become one object");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void recordsBuiltInMemoryReadBack() {
        JRecord record = new JRecord();
        record.set("home", Map.of("x", 1, "y", 2));
        record.set("points", List.of(Map.of("x", 3, "y", 4)));
        assertEquals(2, record.get("home", Point.class).y);
        assertEquals(3, record.getArray("points").get(0, Point.class).x);
    }
}
