/*
 * Round-trips an object graph through ObjectPropertyConverter. A writer turns objects into
 * properties under a root key, HEXPropertyCoder stores them as hex text and loads them back, and a
 * reader rebuilds the graph from that key. Node holds fields of many kinds, a cycle and a
 * transient getter, so one pass covers special characters in strings, shared references, boxed
 * list elements, maps, jagged arrays, sets and exceptions. A second test runs the main of
 * com.altevel.net.Test through Java.run and checks its output.
 */
package com.altevel.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.Java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Transient;

import org.junit.Test;

public class ObjectPropertyTest {

    /**
     * Bean with getter and setter pairs for every field the round trip checks.
     */
    public static class Node {
        private String name;
        private Node next;
        private List<Object> items = new ArrayList<Object>();
        private Map<String, Integer> counts = new HashMap<String, Integer>();
        private int[] numbers;
        private String cache = "kept out";
        private String[][] table;
        private java.util.Set<String> tags;
        private Exception error;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Node getNext() { return next; }
        public void setNext(Node next) { this.next = next; }
        public List<Object> getItems() { return items; }
        public void setItems(List<Object> items) { this.items = items; }
        public Map<String, Integer> getCounts() { return counts; }
        public void setCounts(Map<String, Integer> counts) { this.counts = counts; }
        public int[] getNumbers() { return numbers; }
        public void setNumbers(int[] numbers) { this.numbers = numbers; }
        @Transient
        public String getCache() { return cache; }
        public void setCache(String cache) { this.cache = cache; }
        public String[][] getTable() { return table; }
        public void setTable(String[][] table) { this.table = table; }
        public java.util.Set<String> getTags() { return tags; }
        public void setTags(java.util.Set<String> tags) { this.tags = tags; }
        public Exception getError() { return error; }
        public void setError(Exception error) { this.error = error; }
    }

    @Test
    public void objectGraphTravelsAsHexProperties() throws Exception {
        ObjectPropertyConverter converter = new ObjectPropertyConverter();
        // Node must be registered with the converter before a graph containing it is written.
        converter.addDefinition("node", Node.class);
        Node a = new Node();
        // The name holds = and a line break, characters that have meaning in properties text.
        a.setName("a=1\nline");
        Node b = new Node();
        b.setName("b");
        a.setNext(b);
        // a and b point at each other, so writing must handle a cycle.
        b.setNext(a);
        a.getItems().add(10L);
        // A Long, a Character, a null and an exception in one list check that element types and
        // nulls survive.
        a.getItems().add('c');
        a.getItems().add(null);
        a.getItems().add(new IllegalStateException("boom"));
        a.getCounts().put("x", 1);
        a.setNumbers(new int[] {1, 2});
        // A changed value that must be dropped, as the getter is @Transient.
        a.setCache("changed");
        a.setTable(new String[][] {{"x", "y"}, {"z"}});
        a.setTags(new java.util.TreeSet<String>(java.util.Arrays.asList("t1", "t2")));
        a.setError(new Exception("bad"));

        ObjectPropertyWriter writer = converter.getObjectWriter();
        writer.write("root", a);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HEXPropertyCoder.store(writer.toProperties(), out);
        // The stored text may hold only hex digits, equals signs and whitespace.
        assertTrue(out.toString().matches("(?s)[0-9a-f=\\s]+"));

        Properties properties = HEXPropertyCoder.load(new ByteArrayInputStream(out.toByteArray()));
        Node back = (Node) converter.getObjectReader(properties).read("root");
        assertEquals("a=1\nline", back.getName());
        // The cycle must come back as the same instance, not as a copy.
        assertSame(back, back.getNext().getNext());
        // 10L must stay a Long and 'c' a Character; a boxed value of another type would fail these
        // equals checks.
        assertEquals(10L, back.getItems().get(0));
        assertEquals('c', back.getItems().get(1));
        assertNull(back.getItems().get(2));
        assertEquals("boom", ((Throwable) back.getItems().get(3)).getMessage());
        assertEquals(Integer.valueOf(1), back.getCounts().get("x"));
        assertArrayEquals(new int[] {1, 2}, back.getNumbers());
        // The transient property was skipped, so the field keeps its initializer.
        assertEquals("kept out", back.getCache());
        assertArrayEquals(new String[][] {{"x", "y"}, {"z"}}, back.getTable());
        assertEquals(a.getTags(), back.getTags());
        assertEquals("bad", back.getError().getMessage());

        try {
            // Writing a bare Object must fail with an exception.
            converter.getObjectWriter().write("x", new Object());
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void testMainPrintsTheRoundTrip() throws Exception {
        // The printed output must end with the lines hello world and 10.
        String out = Java.run(new java.io.File("."), "", "com.altevel.net.Test");
        assertTrue(out, out.endsWith("\nhello world\n10\n"));
    }
}
