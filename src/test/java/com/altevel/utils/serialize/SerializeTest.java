/*
 * Round-trips objects through the project's ObjectOutputStream and ObjectInputStream, and through
 * JavaSerializer. write and read are the shared in-memory helpers: each test serializes with write
 * and checks what read rebuilds. One test builds a class that the test's own loader cannot see. It
 * shows that reading resolves classes through the thread's context class loader, and falls back to
 * an Unknown holding the class name when that loader lacks the class.
 */
package com.altevel.utils.serialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altevel.Java;
import com.altevel.utils.HashDataMap;
import com.altevel.utils.serialize.java.ObjectInputStream;
import com.altevel.utils.serialize.java.ObjectOutputStream;
import com.altevel.utils.serialize.java.Unknown;
import com.altevel.utils.serialize.java2.JavaSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SerializeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class Bean implements Serializable {
        String name;
        List<String> tags = new ArrayList<String>();
    }

    public static class MyMap extends HashMap<String, Object> {
    }

    private static byte[] write(Object obj) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        }
        return bytes.toByteArray();
    }

    private static Object read(byte[] bytes) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    @Test
    public void objectsOfOtherPackagesTravelAsPlaceholders() throws Exception {
        Bean bean = new Bean();
        bean.name = "x";
        bean.tags.add("t");
        MyMap map = new MyMap();
        map.put("bean", bean);
        HashDataMap data = new HashDataMap();
        data.put("n", 1);
        // The list mixes a HashMap subclass holding a Bean, a HashDataMap and an exception. Each
        // must come back with its exact class and content.
        List<Object> list = new ArrayList<Object>(Arrays.asList(map, data, new IllegalStateException("boom")));

        byte[] bytes = write(list);
        List<?> back = (List<?>) read(bytes);
        assertEquals(MyMap.class, back.get(0).getClass());
        assertEquals("x", ((Bean) ((Map<?, ?>) back.get(0)).get("bean")).name);
        assertEquals(HashDataMap.class, back.get(1).getClass());
        assertEquals("boom", ((Exception) back.get(2)).getMessage());
    }

    @Test
    public void aClassTheReaderLacksStaysAPlaceholder() throws Exception {
        // Java.jar yields remote.jar holding remote.Data. Only the URLClassLoader below, whose
        // parent is the current context loader, can load that class.
        File jar = Java.jar(tmp.newFile("remote.jar"), "remote.Data",
                "package remote; public class Data implements java.io.Serializable { public String v = \"remote\"; }");
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, old)) {
            byte[] bytes = write(loader.loadClass("remote.Data").getDeclaredConstructor().newInstance());
            // With the context loader unchanged, reading does not fail: it gives an Unknown that
            // records "remote.Data".
            Object placeholder = read(bytes);
            assertTrue(placeholder instanceof Unknown);
            assertEquals("remote.Data", ((Unknown) placeholder).getClassName());

            // Once the jar's loader is the context loader, the same bytes rebuild a real
            // remote.Data whose field v is "remote".
            Thread.currentThread().setContextClassLoader(loader);
            Object rebuilt = read(bytes);
            assertEquals("remote", rebuilt.getClass().getField("v").get(rebuilt));
        } finally {
            // Restores the previous loader so later code on this thread does not resolve classes
            // through the jar loader, which try-with-resources closes.
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    @Test
    public void javaSerializerRoundTrip() throws Exception {
        Bean bean = new Bean();
        bean.name = "y";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JavaSerializer.getSerializer().write(bean, out);
        Bean back = (Bean) JavaSerializer.getSerializer().read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("y", back.name);
    }

    @Test
    public void testMainReadsItsLogBack() throws Exception {
        // Creates a folder named "D:" under the temporary root and writes 5000 seeded random bytes
        // into it as ASCIP.log. Java.run then runs com.altevel.utils.serialize.java.Test from that
        // root, and the test passes only when the trimmed output is "true".
        File dir = tmp.newFolder("D:");
        byte[] log = new byte[5000];
        new java.util.Random(3).nextBytes(log);
        Files.write(new File(dir, "ASCIP.log").toPath(), log);
        String out = Java.run(tmp.getRoot(), "", "com.altevel.utils.serialize.java.Test");
        assertEquals("true", out.trim());
    }
}
