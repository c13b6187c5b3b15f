/*
 * Exercises the configuration helpers: a class-path properties file read through the thread's
 * context class loader, system properties with list values and JVM overrides, command-line options
 * parsed into maps and objects, resource properties and their re-encoding, an
 * interface-to-implementation factory, environment copying and locale-dependent messages. Tests
 * that change global state (context class loader, system properties, default locale) put it back
 * in a finally block, so later tests in the run see the original values.
 */
package com.altevel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.ApplicationError;
import com.altevel.ApplicationMessages;
import com.altevel.SigmaConfig;
import com.altevel.SystemProperties;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    /**
     * JUnit creates a fresh temporary folder before each test and deletes it afterwards, so files
     * written here never outlive one test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Target type of the factory test, which expects getInstance to hand back an object whose
     * greet result equals the one Hello returns.
     */
    public interface Greeter {
        String greet();
    }

    public static class Hello implements Greeter {
        public String greet() {
            return "hello";
        }
    }

    /**
     * Public fields named like the parsed options, so Options.setTo can fill them by name; port is
     * an int, so the option text "8080" has to be converted on the way in.
     */
    public static class Settings {
        public int port;
        public String host;
    }

    @Test
    public void sigmaConfigMergesEveryFileOnTheClassPath() throws Exception {
        File dir = tmp.newFolder();
        Files.write(new File(dir, "sigma.properties").toPath(), "modules=gamma;alpha\nname=x\n".getBytes());
        // Kept so the finally block can reinstate it; otherwise every later test would resolve
        // resources through the temporary loader.
        ClassLoader old = Thread.currentThread().getContextClassLoader();
        // The old loader is the parent, so resources it already sees stay visible while the new
        // folder's sigma.properties is added on top.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, old)) {
            Thread.currentThread().setContextClassLoader(loader);
            SigmaConfig config = SigmaConfig.getConfig();
            // Compared as sets so order does not matter; beta is not in the file written above, so
            // the result must combine values from more than that one resource.
            assertEquals(new HashSet<String>(Arrays.asList("alpha", "beta", "gamma")),
                    new HashSet<String>(Arrays.asList(config.getValues("modules"))));
            assertEquals("x", config.getValue("name"));
            assertNull(config.getValue("missing"));
            // A second call returns the very same object, so the configuration is built once and
            // then reused.
            assertSame(config, SigmaConfig.getConfig());
        } finally {
            Thread.currentThread().setContextClassLoader(old);
        }
    }

    @Test
    public void systemPropertiesReadListsAndLetTheJvmWin() throws Exception {
        // The list and single values come from resource properties rather than from the JVM, since
        // neither key is set with System.setProperty before it is read.
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")),
                new HashSet<String>(Arrays.asList(SystemProperties.getProperties("list"))));
        // A bracketed value comes back as the literal text, not split into list items.
        assertEquals("[not a list]", SystemProperties.getProperty("literal"));
        assertEquals("dflt", SystemProperties.getProperty("missing", "dflt"));
        // While the JVM property is set it wins for getProperty, yet getProperties still yields
        // two entries, so the list form keeps more than the JVM value alone.
        System.setProperty("single", "jvm");
        try {
            assertEquals("jvm", SystemProperties.getProperty("single"));
            assertEquals(2, SystemProperties.getProperties("single").length);
        } finally {
            // Cleared in finally so the resource value "one" shows through again, as the next
            // assertion checks.
            System.clearProperty("single");
        }
        assertEquals("one", SystemProperties.getProperty("single"));
        java.io.StringWriter out = new java.io.StringWriter();
        SystemProperties.store(out);
        // The stored text has a doubled backslash before the bracket, which the getProperty result
        // above does not show, so store writes something other than the resolved value.
        assertTrue(out.toString().contains("literal=\\\\[not a list]"));
        assertFalse(SystemProperties.DEV);
    }

    @Test
    public void commandLineOptions() throws Exception {
        // "-v" is followed by another dash-prefixed token, so it becomes a flag with no value; the
        // trailing "file" has no key.
        String[] args = {"-port", "8080", "-v", "-host", "h", "file"};
        Options options = Utils.getRuntimeOptions(args);
        assertEquals(8080, options.intValue("port"));
        assertEquals("h", options.getOption("host"));
        assertEquals(7, options.intValue("missing", 7));
        Settings settings = new Settings();
        // setTo copies options into fields with matching names, turning "8080" into the int 8080.
        options.setTo(settings);
        assertEquals(8080, settings.port);
        assertEquals("h", settings.host);
        assertEquals("8080", Utils.getRuntimeProperties(args).getProperty("port"));

        // Repeated "-o" keys collect their values in order, giving {"a","b"}; "-v" is a flag, and
        // the trailing "x" becomes the single positional value.
        RuntimeParameters parameters = RuntimeParameters.getRuntimeParameters(new String[] {"-v", "-o", "a", "-o", "b", "x"});
        assertArrayEquals(new String[] {"a", "b"}, parameters.getValues("o"));
        assertEquals(new HashSet<String>(Arrays.asList("v")), parameters.getFlags());
        assertEquals(new HashSet<String>(Arrays.asList("o")), parameters.getKeys());
        assertEquals("x", parameters.getValue());
        try {
            // A lone dash with no name must throw rather than create an empty key.
            RuntimeParameters.getRuntimeParameters(new String[] {"-"});
            fail();
        } catch (RuntimeException expected) {
        }

        // With prefix "db" the keys "db.url" and "db.user" come back stripped to "url" and "user",
        // and the size of 2 shows nothing else leaks in.
        Options sub = new Options(Utils.getRuntimeProperties(new String[] {"-db.url", "u", "-db.user", "s"}), "db");
        assertEquals("u", sub.getOption("url"));
        assertEquals(2, sub.keySet().size());
    }

    @Test
    public void resourcePropertiesAndEncodings() throws Exception {
        assertEquals("one", ResourceProperties.getProperties("META-INF/system.properties").getProperty("single"));
        // An absent resource gives an empty Properties object instead of null or an exception.
        assertTrue(ResourceProperties.getProperties("missing.properties").isEmpty());

        java.util.Properties src = new java.util.Properties();
        // Stores UTF-8 bytes read as ISO-8859-1 text; encode must turn every value back into
        // readable text, using the title key as a check against its expected value.
        src.setProperty("title", new String("Привет".getBytes("UTF-8"), "ISO-8859-1"));
        src.setProperty("name", new String("Мир".getBytes("UTF-8"), "ISO-8859-1"));
        java.util.Properties dst = PropertyEncoder.encode(src, "title", "Привет");
        assertEquals("Мир", dst.getProperty("name"));
        try {
            // When the check value does not match the decoded title, encode throws instead of
            // returning wrongly decoded properties.
            PropertyEncoder.encode(src, "title", "other");
            fail();
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void interfaceFactoryMapsInterfacesToImplementations() throws Exception {
        InterfaceFactory factory = InterfaceFactoryHandler.getInterfaceFactory();
        Greeter greeter = factory.getInstance(Greeter.class);
        assertEquals("hello", greeter.greet());
        // Repeated lookups return one shared instance; an interface with no mapping, such as
        // Runnable, makes getInstance throw.
        assertSame(greeter, factory.getInstance(Greeter.class));
        try {
            factory.getInstance(Runnable.class);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void systemEnvironmentCopiesTheVariables() {
        // initialize copies environment variables into system properties named "environment." plus
        // the lower-cased variable name; an unset variable leaves both sides null and the
        // assertion still holds.
        SystemEnvironment.initialize();
        assertEquals(System.getenv("PATH"), System.getProperty("environment.path"));
        assertEquals(System.getenv("HOME"), System.getProperty("environment.home"));
    }

    @Test
    public void localisedMessagesAndErrors() {
        Locale old = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            assertEquals("Hello, Bob", ApplicationMessages.getMessage("hello", "Bob"));
            // Without arguments the pattern comes back with its placeholder untouched.
            assertEquals("Its {0}", ApplicationMessages.getMessage("plain"));
            // Switching the default locale selects the Russian text for the same key, and the
            // error keeps its arguments in getOptions.
            Locale.setDefault(new Locale("ru"));
            ApplicationError error = ApplicationError.getError("hello", "Боб");
            assertEquals("Привет, Боб", error.getMessage());
            assertArrayEquals(new Object[] {"Боб"}, error.getOptions());
        } finally {
            Locale.setDefault(old);
        }
    }
}
