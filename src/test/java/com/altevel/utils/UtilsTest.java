/*
 * Tests assorted utilities: password encryption and validation, compiling Java source at run time,
 * serialisable type descriptors and bean equality, a counting access queue with a timeout, a
 * one-shot thread handover, value keys and ids, Oracle TNS file parsing and adding jars to a class
 * loader. The TNS test reads its folder from the TNS_ADMIN environment variable, so that variable
 * must be set.
 */
package com.altevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void passwordsOfEveryLengthValidate() {
        // The password grows one character per pass, from 1 to 24; character i is 'a' + i % 26, so
        // it always starts with 'b' and the B/C replacement always changes it.
        PasswordEncoder encoder = PasswordEncoder.getInstance("secret phrase");
        StringBuilder password = new StringBuilder();
        for (int length = 1; length <= 24; length++) {
            password.append((char) ('a' + length % 26));
            // Fifty encryptions per length check that each output validates.
            for (int i = 0; i < 50; i++) {
                String encrypted = encoder.encrypt(password.toString());
                assertTrue(password.toString(), encoder.validate(password.toString(), encrypted));
                assertFalse(encoder.validate(password.toString().replace('b', 'B').replace('c', 'C'), encrypted));
            }
        }
        // A malformed encrypted value returns false rather than throwing.
        assertFalse(encoder.validate("a", "%%%"));
        try {
            // The password now has 25 characters, one more than the longest accepted, so encrypt
            // must throw.
            encoder.encrypt(password + "x");
            fail("25 bytes");
        } catch (RuntimeException expected) {
        }
        // A different phrase cannot validate another phrase's output, and a phrase that is too
        // short is refused at creation.
        assertFalse(PasswordEncoder.getInstance("another phrase").validate("abc", encoder.encrypt("abc")));
        try {
            PasswordEncoder.getInstance("short");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void javaCompilerBuildsClassesAtRunTime() throws Exception {
        String source = "public class Greeting { public String toString() { return \"hi\"; } static class Inner {} }";
        // The nested class produces a second class, so two entries map class names to bytecode
        // streams.
        Map<String, InputStream> classes = JavaCompiler.getCompiler().compile("Greeting", new ByteArrayInputStream(source.getBytes()));
        assertEquals(2, classes.size());
        final Map<String, byte[]> bytes = new HashMap<String, byte[]>();
        for (Map.Entry<String, InputStream> entry : classes.entrySet()) {
            try (InputStream in = entry.getValue()) {
                bytes.put(entry.getKey(), in.readAllBytes());
            }
        }
        // Defines classes only from the compiled bytes, so loading Greeting proves the output is
        // usable.
        ClassLoader loader = new ClassLoader() {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                byte[] b = bytes.get(name);
                if (b == null) throw new ClassNotFoundException(name);
                return defineClass(name, b, 0, b.length);
            }
        };
        assertEquals("hi", loader.loadClass("Greeting").getDeclaredConstructor().newInstance().toString());

        StringWriter errors = new StringWriter();
        // Broken source yields an empty map and writes compiler errors, naming the file and line,
        // to the given writer.
        assertTrue(JavaCompiler.getCompiler().compile("Broken", new ByteArrayInputStream("class Broken {".getBytes()),
                new PrintWriter(errors)).isEmpty());
        assertTrue(errors.toString().contains("/Broken.java:1: error"));
    }

    @Test
    public void typesAndBeansCompare() throws Exception {
        ObjectType<String> type = ObjectType.typeOf(String.class, "name");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            // The type is wrapped in a Holder for Java serialisation, and must compare equal once
            // read back.
            out.writeObject(new ObjectType.Holder<String>(type));
        }
        Object back = new java.io.ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(type, ((ObjectType.Holder<?>) back).getValue());

        // Beans compare equal only when both values match.
        assertEquals(new SimpleBean<Integer, String>(1, "a"), new SimpleBean<Integer, String>(1, "a"));
        assertNotEquals(new SimpleBean<Integer, String>(1, "a"), new SimpleBean<Integer, String>(2, "a"));
        assertNotEquals(new SimpleBean<Integer, String>(1, "a"), new SimpleBean<Integer, String>(1, "b"));
    }

    @Test
    public void accessQueueCountsAndTimesOut() throws Exception {
        // One begin succeeds; a second waits at least 900 ms and returns false, and finish frees
        // the slot for the next begin.
        AccessQueue queue = new AccessQueue(1, 1);
        assertTrue(queue.begin());
        long start = System.currentTimeMillis();
        assertFalse(queue.begin());
        assertTrue(System.currentTimeMillis() - start >= 900);
        queue.finish();
        assertTrue(queue.begin());
        // a cancelled task's cleanup frees its slot too
        Thread.currentThread().interrupt();
        // finish still frees the slot while the interrupt flag is set; Thread.interrupted then
        // clears the flag so the next begin is unaffected.
        queue.finish();
        Thread.interrupted();
        assertTrue(queue.begin());
        // Zero arguments let begin succeed at once.
        assertTrue(new AccessQueue(0, 0).begin());
    }

    @Test
    public void threadLockHandsOverTheFirstResult() throws Exception {
        final ThreadLock<String> lock = new ThreadLock<String>();
        // unlock comes first, so its result wins and the later error is ignored; lock blocks until
        // that happens.
        new Thread(() -> { lock.unlock("done"); lock.error(new Exception("late")); }).start();
        lock.lock();
        assertEquals("done", lock.getResult());

        ThreadLock<String> failed = new ThreadLock<String>();
        // A recorded error is rethrown by getResult with its own type.
        failed.error(new IllegalStateException("boom"));
        try {
            failed.getResult();
            fail();
        } catch (IllegalStateException expected) {
        }
        ThreadLock<String> idle = new ThreadLock<String>();
        // lock with a timeout returns without a result, and getResult then throws
        // TimeoutException.
        idle.lock(10);
        try {
            idle.getResult();
            fail();
        } catch (ThreadLock.TimeoutException expected) {
        }
    }

    @Test
    public void keysIdsAndHelpers() {
        // Keys compare by their values including nulls, and the number of values counts: ("a")
        // differs from ("a", null).
        assertEquals(new HashKey("a", 1, null), new HashKey("a", 1, null));
        assertNotEquals(new HashKey("a", 1), new HashKey("a", 2));
        assertNotEquals(new HashKey("a"), new HashKey("a", null));
        assertNotEquals(GUID.get(), GUID.get());

        Map<String, String> map = new HashMap<String, String>(Utils.map("a", "b"));
        Synchronized.clear(map);
        assertTrue(map.isEmpty());

        // Only checks that begin, finish and step run without throwing.
        TimeDebugger debugger = new TimeDebugger("test", 2);
        debugger.finish(debugger.begin());
        debugger.step(5);
    }

    @Test
    public void oracleTnsNamesAreRead() throws Exception {
        File dir = new File(System.getenv("TNS_ADMIN"));
        dir.mkdirs();
        Files.write(new File(dir, "tnsnames.ora").toPath(), ("# test\n"
                + "ORCL =\n  (DESCRIPTION =\n    (ADDRESS = (PROTOCOL = TCP)(HOST = db1)(PORT = 1521))\n"
                + "    (CONNECT_DATA = (SID = orcl))\n  )\n"
                + "Test.World=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=db2)(PORT=1522))(CONNECT_DATA=(SERVICE_NAME=t)))\n").getBytes());
        Map<String, String> tns = Utils.getOracleTNS();
        assertEquals(2, tns.size());
        // Names are lower-cased, the comment line is skipped, and a multi-line entry is joined
        // into one line with single spaces.
        assertTrue(tns.get("orcl").startsWith("(DESCRIPTION = (ADDRESS = (PROTOCOL = TCP)(HOST = db1)"));
        assertTrue(tns.get("test.world").contains("(HOST=db2)(PORT=1522)"));
    }

    @Test
    public void addClassPathExtendsAUrlClassLoader() throws Exception {
        File jar = com.altevel.Java.jar(tmp.newFile("extra.jar"), "extra.Thing", "package extra; public class Thing {}");
        // A null parent means the loader sees only what addclasspath adds.
        try (URLClassLoader loader = new URLClassLoader(new URL[0], null)) {
            Utils.addclasspath(jar, loader);
            assertEquals("extra.Thing", loader.loadClass("extra.Thing").getName());
        }
        // The jar is also appended to the java.class.path system property.
        assertTrue(System.getProperty("java.class.path").endsWith(jar.getAbsolutePath()));
    }
}
