/*
 * Checks two proxy kinds. BeanProxyHandler beans read and write their properties in a plain map,
 * as do the beans HashDataMap hands out. WrapperFactory wrappers send the methods that a Wrapper
 * subclass declares to that subclass and every other call to the wrapped object. Account covers
 * the property types tried. Person shows that concrete methods of an abstract class still run.
 * Greeter, a List and the three Wrapper subclasses drive the wrapper cases.
 */
package com.altevel.utils.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.altevel.utils.HashDataMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ProxyTest {

    public interface Account {
        String getName();
        void setName(String name);
        int getAge();
        void setAge(int age);
        Integer getLimit();
        boolean isActive();
        Account setActive(boolean active);
        String[] getTags();
        void setTags(String[] tags);
        long getId();
        double getSum();
        java.math.BigDecimal getPrice();
    }

    public static abstract class Person {
        public abstract String getName();
        public abstract void setName(String name);
        public String greet() {
            return "hi " + getName();
        }
    }

    /**
     * check expects an empty map, so unset properties read as null for objects and as zero or
     * false for primitives. Setters store under the property name, as in setAge(7) putting 7 under
     * "age". Numbers put straight into the map as Long are converted on read: 9L under "age" gives
     * int 9, and 5L under "limit" gives Integer 5.
     */
    private static void check(Account account, Map<String, Object> map) {
        assertNull(account.getName());
        assertEquals(0, account.getAge());
        assertEquals(0L, account.getId());
        assertEquals(0.0, account.getSum(), 0);
        assertFalse(account.isActive());
        account.setName("ann");
        account.setAge(7);
        // setActive declares Account as its return type, and the proxy returns itself there, so
        // such setters can be chained.
        assertSame(account, account.setActive(true));
        account.setTags(new String[] {"a"});
        assertEquals("ann", map.get("name"));
        assertEquals(7, map.get("age"));
        assertEquals(Boolean.TRUE, map.get("active"));
        map.put("age", 9L);
        map.put("limit", 5L);
        assertEquals(9, account.getAge());
        assertEquals(Integer.valueOf(5), account.getLimit());
        assertArrayEquals(new String[] {"a"}, account.getTags());
        // assertSame shows that _data hands out the very map given to getBeanProxy.
        assertSame(map, ((BeanProxy) account)._data());
        map.put("price", new java.math.BigDecimal("1.5"));
        assertEquals(new java.math.BigDecimal("1.5"), account.getPrice());
        // The proxy must also work as a hash set member, be unequal to null and print with an "@".
        assertTrue(new java.util.HashSet<Object>(java.util.List.of(account)).contains(account));
        assertFalse(account.equals(null));
        assertTrue(account.toString().contains("@"));
    }

    @Test
    public void beanProxiesReadAndWriteTheMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // check runs for both values of the third argument and expects the same behaviour from
        // each.
        check(BeanProxyHandler.getBeanProxy(Account.class, map, false), map);
        map = new HashMap<String, Object>();
        check(BeanProxyHandler.getBeanProxy(Account.class, map, true), map);

        map = new HashMap<String, Object>();
        // Only the abstract accessors of Person go to the map; greet runs its own body and reads
        // the name back through the proxy.
        Person person = BeanProxyHandler.getBeanProxy(Person.class, map, false);
        person.setName("bob");
        assertEquals("hi bob", person.greet());

        HashDataMap data = new HashDataMap();
        // getProxy(Account.class) works on the data map's own keys, and addProxy creates a nested
        // entry under "child". getProxy on an absent key returns null rather than creating one.
        data.getProxy(Account.class).setName("top");
        data.addProxy("child", Account.class).setAge(3);
        assertEquals("top", data.getString("name"));
        assertEquals(3, data.getProxy("child", Account.class).getAge());
        assertNull(data.getProxy("missing", Account.class));
    }

    public interface Greeter {
        String greet(String name);
        int count() throws Exception;
    }

    public static class Plain implements Greeter {
        public String greet(String name) { return "hello " + name; }
        public int count() { return 1; }
    }

    public static class Loud extends Wrapper<Greeter> {
        public Loud(Greeter object) { super(object); }
        public String greet(String name) { return object.greet(name).toUpperCase(); }
    }

    @Test
    public void wrapperOverridesOnlyItsOwnMethods() throws Exception {
        Plain plain = new Plain();
        // Loud declares only greet, so greet goes through Loud while count falls through to plain.
        // The generated class's name starts with Loud's name.
        Greeter greeter = WrapperFactory.getWrapper(plain, new Loud(plain));
        assertEquals("HELLO ANN", greeter.greet("ann"));
        assertEquals(1, greeter.count());
        assertTrue(greeter.getClass().getName().startsWith(Loud.class.getName()));
        Greeter asking = WrapperFactory.getWrapper(plain, new Asking(plain));
        // Asking never calls its object, so the wrapper's result fully replaces the wrapped call.
        assertEquals("hello?", asking.greet("ann"));

        java.util.List<String> list = new java.util.ArrayList<String>(java.util.List.of("a", "b"));
        // Sized wraps an ArrayList of two strings: size gives 2 × 10 = 20, while get passes
        // straight to the list.
        java.util.List<String> counted = WrapperFactory.getWrapper(list, new Sized(list));
        assertEquals(20, counted.size());
        assertEquals("b", counted.get(1));
    }

    public static class Asking extends Wrapper<Greeter> {
        public Asking(Greeter object) { super(object); }
        public String greet(String name) { return "hello?"; }
    }

    public static class Sized extends Wrapper<java.util.List<String>> {
        public Sized(java.util.List<String> object) { super(object); }
        public int size() { return object.size() * 10; }
    }
}
