/*
 * Tests reflection helpers: field access by name including private fields, dotted path reads,
 * object copying, value conversion between types, interface wrappers and proxies, object-to-map
 * round trips and a typed map. Person mixes private fields with accessors and a public field, so
 * the helpers are checked on both kinds.
 */
package com.altevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.utils.reflect.Reflection;

import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class ReflectionTest {

    public static class Address {
        public String city;
    }

    /**
     * Four fields in all (name, active, address, age), the count getClassFields must return.
     */
    public static class Person {
        private String name;
        private boolean active;
        private Address address;
        public int age;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
    }

    public interface Named {
        String getName();
        String describe();
    }

    public static class Extra {
        public String describe() { return "described"; }
    }

    public static class Real implements Named {
        public String getName() { return "real"; }
        public String describe() { return "plain"; }
    }

    private static Person person(String name, String city) {
        Person p = new Person();
        p.setName(name);
        p.address = new Address();
        p.address.city = city;
        return p;
    }

    @Test
    public void classFieldsAndPaths() throws Exception {
        Person p = person("Ann", "Oslo");
        // The private active field is set through the helper and then seen through the public
        // getter.
        ClassField active = ClassField.getClassField(Person.class, "active");
        active.setValue(p, true);
        assertTrue(p.isActive());
        assertEquals(int.class, ClassField.getClassField(Person.class, "age").getType());
        assertEquals(4, ClassField.getClassFields(Person.class).length);
        try {
            // An unknown field name throws the checked NoSuchFieldException.
            ClassField.getClassField(Person.class, "missing");
            fail();
        } catch (NoSuchFieldException expected) {
        }
        // Dotted paths walk nested objects; a null link on the way yields null rather than an
        // exception.
        assertEquals("Oslo", ReflectAPI.getMultyFieldValue(p, "address.city"));
        p.address = null;
        assertNull(ReflectAPI.getMultyFieldValue(p, "address.city"));
        try {
            // A plain lookup of an unknown name, by contrast, throws.
            ReflectAPI.getFieldValue(p, "nothing");
            fail();
        } catch (Exception expected) {
        }

        Person copy = new Person();
        // name and the nested address reach the new object; age is passed as an extra argument and
        // is not checked here.
        ReflectAPI.copy(person("Bob", "Rome"), copy, "age");
        assertEquals("Bob", copy.getName());
        assertEquals("Rome", copy.getAddress().city);
    }

    @Test
    public void valueConversions() throws Exception {
        // valueOf2 narrows Long to Integer, keeps an Integer for a Number target, parses text for
        // a primitive long and reads "Yes" as true.
        assertEquals(Integer.valueOf(5), ReflectAPI.valueOf2(5L, Integer.class));
        Number n = ReflectAPI.valueOf2(5, Number.class);
        assertEquals(5, n);
        assertEquals(Long.valueOf(12), ReflectAPI.valueOf2("12", long.class));
        assertEquals(Boolean.TRUE, ReflectAPI.valueOf2("Yes", Boolean.class));
        // A double turns into text with two fraction digits, 1.5 giving "1.50".
        assertEquals("1.50", ReflectAPI.valueOf2(1.5d, String.class));
        // The text form holds whole seconds, so the epoch survives the round trip back to a Date.
        assertEquals(new Date(0), ReflectAPI.valueOf2(DateString.convert(new Date(0), "dd.MM.yyyy HH:mm:ss"), Date.class));
        java.sql.Timestamp stamp = ReflectAPI.valueOf2(new Date(0), java.sql.Timestamp.class);
        assertEquals(0, stamp.getTime());
        // Null stays null, while a source type with no known conversion throws.
        assertNull(ReflectAPI.valueOf2(null, String.class));
        try {
            ReflectAPI.valueOf2(new Object(), Integer.class);
            fail();
        } catch (Exception expected) {
        }
        // valueOf maps null to the primitive default: 0 for int and false for boolean.
        assertEquals(0, ReflectAPI.valueOf(null, int.class));
        assertEquals(7L, ReflectAPI.valueOf(7, Long.class));
        assertEquals(false, ReflectAPI.valueOf(null, boolean.class));
    }

    @Test
    public void primitiveNumberTargets() throws Exception {
        // 7.9 becomes 7, so the fraction is cut off rather than rounded; "1,5" shows a comma
        // decimal point is accepted.
        assertEquals(Integer.valueOf(7), ReflectAPI.valueOf2(7.9, int.class));
        assertEquals(Double.valueOf(1.5), ReflectAPI.valueOf2("1,5", double.class));
    }

    @Test
    public void wrapperSendsDeclaredMethodsToTheProxyObject() throws Exception {
        Object extra = new Extra();
        Named real = new Real();
        // Methods that extra declares (describe) go to extra; the rest (getName) fall through to
        // real.
        Named wrapper = Reflection.getWrapper(extra, Named.class, real);
        assertEquals("described", wrapper.describe());
        assertEquals("real", wrapper.getName());

        // Without a fallback object, calling a method that extra lacks throws
        // UnsupportedOperationException.
        Named proxy = Reflection.getProxy(extra, Named.class);
        assertEquals("described", proxy.describe());
        try {
            proxy.getName();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void mapsAndObjects() throws Exception {
        Person p = person("Ann", "Oslo");
        p.age = 30;
        // Fields become map entries by name; on the way back the Long 31 is narrowed into the int
        // field, and the nested address is rebuilt.
        Map<String, Object> map = MapConvertor.getObject2MapConvertor().convert(p);
        assertEquals("Ann", map.get("name"));
        assertEquals(30, map.get("age"));
        map.put("age", 31L);
        Person back = (Person) MapConvertor.getMap2ObjectConvertor().convert(map, Person.class.getName());
        assertEquals(31, back.age);
        assertEquals("Oslo", back.getAddress().city);

        HashDataMap data = new HashDataMap();
        // set returns the map itself, so calls chain; setAsMap stores p as a map of its fields,
        // which the later get shows.
        data.set("n", 300).set("s", "x").setAsMap("p", p);
        // 300 does not fit a byte and wraps to 44 (300 - 256); a missing key reads as 0.
        assertEquals(44, data.getByte("n"));
        assertEquals(0, data.getInt("missing"));
        // remString returns the value and removes the key in one step.
        assertEquals("x", data.remString("s"));
        assertTrue(!data.containsKey("s"));
        assertEquals("Ann", ((Map<?, ?>) data.get("p")).get("name"));
        try {
            // Reading text as an int throws ClassCastException instead of parsing it.
            data.set("s", "text").getInt("s");
            fail();
        } catch (ClassCastException expected) {
        }
    }
}
