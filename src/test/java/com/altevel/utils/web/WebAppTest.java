/*
 * Runs a WebApp in embedded Tomcat from a temporary base folder and checks it over HTTP. The first
 * test fills the docBase with one class file and one jar and starts the app. It then drives
 * TestServlet paths through app.get and status, which resend app.cookie to stay in one session,
 * stops the app and checks class scanning directly. The second test starts the app under the
 * developer and server.home system properties; the third runs TomcatReload in a child JVM against
 * a ManagerServlet context. Static counters in MemorySessionStorage and TestServlet.background are
 * shared with the server, so the tests compare them before and after instead of with fixed values.
 */
package com.altevel.utils.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.Java;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.catalina.Context;
import org.apache.catalina.manager.ManagerServlet;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebAppTest {

    /**
     * Each test gets a fresh folder, removed after the test, and takes its Tomcat bases from it
     * with newFolder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sorted simple names, so the check ignores set order: {ScannedAction, LibraryAction} gives
     * "[LibraryAction, ScannedAction]".
     */
    private static String simple(Set<Class> classes) {
        TreeSet<String> names = new TreeSet<String>();
        for (Class<?> clazz : classes) names.add(clazz.getSimpleName());
        return names.toString();
    }

    /**
     * Copies a compiled test class from target/test-classes into a package-shaped path under to,
     * such as com/altevel/utils/web/ScannedAction.class; Files.copy throws if that file already
     * exists.
     */
    private static void copyClass(Class<?> clazz, File to) throws Exception {
        String name = clazz.getName().replace('.', '/') + ".class";
        File file = new File(to, name);
        file.getParentFile().mkdirs();
        Files.copy(new File("target/test-classes", name).toPath(), file.toPath());
    }

    /**
     * Gives the response code instead of the body, so failures such as 500 can be asserted; the
     * URL uses the connector's bound port and the /app context, and app.cookie keeps the request
     * in the current session.
     */
    private int status(WebApp app, String path) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + app.tomcat.getConnector().getLocalPort() + "/app" + path).openConnection();
        con.setRequestProperty("Cookie", app.cookie);
        return con.getResponseCode();
    }

    @Test
    public void applicationJobsInTomcat() throws Exception {
        File base = tmp.newFolder("tomcat");
        new File(base, "conf/app").mkdirs();
        // conf/app/config.properties sets name=web, which /test/config reports after the config
        // folder path.
        Files.write(new File(base, "conf/app/config.properties").toPath(), "name=web\n".getBytes());
        WebApp app = new WebApp(base);
        // ScannedAction goes in WEB-INF/classes and LibraryAction only in WEB-INF/lib/actions.jar,
        // so /test/scan finds one and /test/scan?lib=1 finds both.
        copyClass(ScannedAction.class, new File(app.docBase, "WEB-INF/classes"));
        new File(app.docBase, "WEB-INF/lib").mkdirs();
        // Closing the stream at the end of the try block finishes the jar before Tomcat opens it.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app.docBase, "WEB-INF/lib/actions.jar")))) {
            String name = LibraryAction.class.getName().replace('.', '/') + ".class";
            jar.putNextEntry(new JarEntry(name));
            jar.write(Files.readAllBytes(new File("target/test-classes", name).toPath()));
        }
        app.start();
        try {
            // request and response on the request's thread, and the application's HttpFilter
            assertTrue(app.get("/test/thread").matches("[0-9A-F]+-\\d{10}"));
            // A fresh connection without the cookie; only its X-Filtered header is read, which
            // carries the request URI.
            HttpURLConnection con = (HttpURLConnection) new URL("http://localhost:" + app.tomcat.getConnector().getLocalPort() + "/app/test/thread").openConnection();
            assertEquals("/app/test/thread", con.getHeaderField("X-Filtered"));

            // user context, kept by SessionStorage when the session ends
            assertEquals("ann", app.get("/test/login?user=ann&cart=book"));
            assertEquals("ann [cart] book", app.get("/test/user"));
            // A second login in the same session fails with 500.
            assertEquals(500, status(app, "/test/login?user=bob"));
            app.get("/test/logout");
            // After logout the cookie is dropped, so the next request starts a new session with no
            // user.
            app.cookie = null;
            assertEquals(500, status(app, "/test/user"));
            // Logging in again as ann brings back the cart from the stored context.
            assertEquals("ann", app.get("/test/login?user=ann"));
            assertEquals("ann [cart] book", app.get("/test/user"));
            // After forget the stored context is gone, and /test/user fails again.
            app.get("/test/forget");
            assertEquals(500, status(app, "/test/user"));

            // threads and timer of the context
            assertEquals("true", app.get("/test/threads"));
            // Polls at most 50 times at 100 ms, about five seconds, until the servlet's background
            // work has recorded two entries.
            for (int i = 0; i < 50 && TestServlet.background.size() < 2; i++) Thread.sleep(100);
            assertTrue(TestServlet.background.containsAll(List.of("thread", "timer")));

            assertEquals(new File(base, "conf").getPath() + "/app|web", app.get("/test/config"));
            // The two entries may come in either order, so each key and value is an alternation;
            // the value it's appears with its quote escaped by a backslash.
            assertTrue(app.get("/test/props").matches("var application_config = new Array\\(\\);application_config\\[0\\] = \\{ 'key':'(greeting|mode)', 'value':'(hello|it\\\\'s)'\\};"
                    + "application_config\\[1\\] = \\{ 'key':'(greeting|mode)', 'value':'(hello|it\\\\'s)'\\};"));
            // The same message key is resolved by the Accept-Language header.
            assertEquals("Привет, web", app.get("/test/message", "Accept-Language", "ru"));
            assertEquals("Hello, web", app.get("/test/message", "Accept-Language", "en"));

            assertEquals("[ScannedAction]", app.get("/test/scan"));
            assertEquals("[LibraryAction, ScannedAction]", app.get("/test/scan?lib=1"));
            // Leaves a session open, so stopping must end it, which the finally block checks.
            app.get("/test/login?user=ann");
        } finally {
            // stops is read before stop, so exactly one increment is expected from ending the open
            // session.
            int stops = MemorySessionStorage.stops.get();
            app.stop();
            assertEquals("stopped with a session open", stops + 1, MemorySessionStorage.stops.get());
        }
        // Stopping interrupts the context's background thread, which then records "interrupted".
        assertTrue(TestServlet.background.contains("interrupted"));
        // Scanning target/test-classes directly finds both annotated classes; a plain file in
        // place of a directory must throw.
        assertEquals("[LibraryAction, ScannedAction]", simple(CodeViewer.getAnnotatedClasses(new File("target/test-classes"), Action.class)));
        try {
            CodeViewer.getAnnotatedClasses(new File("pom.xml"), Action.class);
            fail("not a directory");
        } catch (Exception expected) {
        }
    }

    @Test
    public void developerConfigurationUnderADefaultServer() throws Exception {
        File home = tmp.newFolder("server");
        // Both are JVM-wide system properties read while the app starts; developer is cleared in
        // finally so later tests don't run in developer mode.
        System.setProperty("server.home", home.getPath());
        System.setProperty("developer", "true");
        WebApp app = new WebApp(tmp.newFolder("tomcat"));
        // config.home=. puts the config folder at WEB-INF itself, so /test/config gives the
        // canonical WEB-INF path, a slash and dev.
        Files.write(new File(app.docBase, "WEB-INF/config.properties").toPath(), "config.home=.\nname=dev\n".getBytes());
        try {
            app.start();
            assertEquals(new File(app.docBase, "WEB-INF").getCanonicalPath() + "/|dev", app.get("/test/config"));
            // no classes and no lib folder
            assertEquals("[]", app.get("/test/scan?lib=1"));
        } finally {
            System.clearProperty("developer");
            app.stop();
        }
    }

    @Test
    public void tomcatReloadAsksTheManagerToReload() throws Exception {
        WebApp app = new WebApp(tmp.newFolder("tomcat"));
        // A privileged context on the same Tomcat runs ManagerServlet on /manager, which
        // TomcatReload reaches through the connector's port.
        Context manager = app.tomcat.addContext("/manager", tmp.newFolder("manager").getPath());
        manager.setPrivileged(true);
        Tomcat.addServlet(manager, "manager", ManagerServlet.class.getName());
        manager.addServletMappingDecoded("/*", "manager");
        app.start();
        try {
            // Read before the reload; a successful reload restarts /app and raises starts by one.
            int starts = MemorySessionStorage.starts.get();
            File idea = tmp.newFolder("idea");
            // Fake IDE and Tomcat home folders with the lib/ant/lib and lib layouts, passed to
            // TomcatReload as -idea and -tomcat.
            new File(idea, "lib/ant/lib").mkdirs();
            File tomcat = tmp.newFolder("home");
            new File(tomcat, "lib").mkdirs();
            StringBuilder cp = new StringBuilder(new File("target/classes").getAbsolutePath());
            // Splits the test classpath. The tomcat-catalina-ant jar becomes lib/catalina-ant.jar
            // of the fake Tomcat home, and ant jars go into the fake IDE's ant lib. Other jars not
            // named tomcat* join the child classpath after target/classes.
            for (String part : Java.classPath().split(File.pathSeparator)) {
                File jar = new File(part);
                if (jar.getName().startsWith("tomcat-catalina-ant")) Files.copy(jar.toPath(), new File(tomcat, "lib/catalina-ant.jar").toPath());
                else if (jar.getName().startsWith("ant")) Files.copy(jar.toPath(), new File(idea, "lib/ant/lib/" + jar.getName()).toPath());
                else if (jar.getName().endsWith(".jar") && !jar.getName().startsWith("tomcat")) cp.append(File.pathSeparator).append(part);
            }
            // Uses the same java.home as the test JVM; stderr is merged so one stream carries all
            // output.
            Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp.toString(),
                    "com.altevel.utils.web.TomcatReload", "-tomcat", tomcat.getPath(), "-idea", idea.getPath(),
                    "-port", Integer.toString(app.tomcat.getConnector().getLocalPort()), "-appl", "/app").redirectErrorStream(true).start();
            // Reading all output before waitFor keeps the child from blocking on a full pipe; the
            // output also serves as the assertion message.
            String out = new String(process.getInputStream().readAllBytes());
            assertEquals(out, 0, process.waitFor());
            assertEquals(out, starts + 1, MemorySessionStorage.starts.get());
        } finally {
            app.stop();
        }
    }
}
