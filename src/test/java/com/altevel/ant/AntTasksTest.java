/*
 * Runs targets of a test build file through an in-process Ant project and checks the custom tasks
 * by their effects: properties set on the project, files and jars written, echo messages and
 * commits to a local Subversion repository. Every run goes through the private run helper, which
 * answers prompts from a map keyed by exact prompt text and records the text of each echo task in
 * the echoes list. Jars are built from compiled classes under target/test-classes, and the build
 * file is found by a relative path, so the tests need the module root as working directory.
 */
package com.altevel.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.persistence.Entity;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.javahl.SVNClientImpl;

public class AntTasksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the listener in run, in the order messages are logged; JUnit makes a new instance
     * for each test, so each test starts with an empty list.
     */
    private final List<String> echoes = new ArrayList<String>();

    /**
     * The only entity here: the jpa target must list it, and the version test packs it as jar
     * content.
     */
    @Entity
    public static class Item {
    }

    /** Runs a target of the test build file with the given properties and prompt answers. */
    private Project run(String target, Map<String, String> answers, String... properties) {
        Project project = new Project();
        project.init();
        // Properties come as name and value pairs; as user properties they override values the
        // build file sets.
        for (int i = 0; i < properties.length; i += 2) project.setUserProperty(properties[i], properties[i + 1]);
        // A prompt that has no answer in the map fails the build instead of waiting on standard
        // input.
        project.setInputHandler(request -> {
            if (!answers.containsKey(request.getPrompt())) throw new BuildException("No answer for " + request.getPrompt());
            request.setInput(answers.get(request.getPrompt()));
        });
        project.addBuildListener(new BuildListener() {
            public void messageLogged(BuildEvent event) {
                // Only messages logged by echo tasks are kept, so log output from other tasks does
                // not disturb the assertions.
                if (event.getTask() != null && "echo".equals(event.getTask().getTaskName())) echoes.add(event.getMessage());
            }
            public void buildStarted(BuildEvent event) {}
            public void buildFinished(BuildEvent event) {}
            public void targetStarted(BuildEvent event) {}
            public void targetFinished(BuildEvent event) {}
            public void taskStarted(BuildEvent event) {}
            public void taskFinished(BuildEvent event) {}
        });
        // Resolved against the working directory.
        File build = new File("src/test/resources/ant/build.xml").getAbsoluteFile();
        // Set by hand because the project is configured directly, not through the Ant launcher.
        project.setUserProperty("ant.file", build.getPath());
        ProjectHelper.configureProject(project, build);
        project.executeTarget(target);
        return project;
    }

    private Project run(String target, String... properties) {
        // The map is empty, so any prompt in the target fails the build.
        return run(target, new HashMap<String, String>(), properties);
    }

    private static Map<String, String> answers(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        // A repeated prompt keeps its last answer.
        for (int i = 0; i < pairs.length; i += 2) map.put(pairs[i], pairs[i + 1]);
        return map;
    }

    private File jar(Class<?>... classes) throws Exception {
        // newFile fails if the file already exists, so this helper can run only once per test.
        File jar = tmp.newFile("classes.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            for (Class<?> clazz : classes) {
                String name = clazz.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                // Reads each compiled class file from the test output folder; nested classes go in
                // only if they are listed too.
                out.write(Files.readAllBytes(new File("target/test-classes", name).toPath()));
            }
        }
        return jar;
    }

    private static Properties versionOf(File jar) throws Exception {
        try (JarFile file = new JarFile(jar)) {
            Properties properties = new Properties();
            // Throws a null pointer exception if the jar has no version entry, so it is used only
            // on stamped jars.
            properties.load(file.getInputStream(file.getEntry("META-INF/version.properties")));
            return properties;
        }
    }

    @Test
    public void buildVersionStampsTheJarAndRefusesAnotherProduct() throws Exception {
        File jar = jar(Item.class);
        // The version is asked for twice, once to set it and once to confirm it; equal answers let
        // the stamp go through.
        Map<String, String> answers = answers("Задайте номер версии", "2.1", "Подтвердите номер версии", "2.1");
        run("version", answers, "jar", jar.getPath());
        Properties version = versionOf(jar);
        assertEquals("demo", version.getProperty("product.id"));
        assertEquals("2.1", version.getProperty("product.version"));
        // Product id and build number come from the build file, and the version comes from the
        // answers.
        assertEquals("7", version.getProperty("product.build"));
        // Stamping keeps the classes already in the jar.
        assertTrue(new JarFile(jar).getEntry(Item.class.getName().replace('.', '/') + ".class") != null);

        try {
            run("version", answers("Задайте номер версии", "2.2", "Подтвердите номер версии", "2.3"), "jar", jar.getPath());
            fail("a wrong confirmation must fail");
        } catch (BuildException expected) {
            // The failed run must leave the earlier stamp in place.
            assertEquals("2.1", versionOf(jar).getProperty("product.version"));
        }

        // A separate project with an inline build file, so the task runs with a product id that
        // differs from the one already stamped in the jar.
        Project project = new Project();
        project.init();
        project.setUserProperty("jar", jar.getPath());
        File other = new File(tmp.getRoot(), "version.xml");
        Files.write(other.toPath(), ("<project><taskdef name='bv' classname='com.altevel.ant.BuildVersion'/>"
                + "<target name='t'><bv productId='other' jar='${jar}'/></target></project>").getBytes(StandardCharsets.UTF_8));
        ProjectHelper.configureProject(project, other);
        try {
            project.executeTarget("t");
            fail("a jar of another product must be refused");
        } catch (BuildException expected) {
            // The refusal names the key that does not match.
            assertTrue(expected.getMessage().contains("product.id"));
        }
    }

    @Test
    public void classPathJoinsTheFileNames() throws Exception {
        tmp.newFolder("lib", "sub");
        tmp.newFile("lib/a.jar");
        tmp.newFile("lib/sub/b.jar");
        tmp.newFile("lib/c.txt");
        // Of the three files, the .txt file must be left out and the jar in the subfolder kept
        // with its relative path.
        String cp = run("classpath", "dir", new File(tmp.getRoot(), "lib").getPath()).getProperty("cp");
        // Entries are joined with semicolons, so exactly two names are expected.
        List<String> names = java.util.Arrays.asList(cp.split(";"));
        assertEquals(2, names.size());
        assertTrue(names.contains("a.jar"));
        assertTrue(names.contains("sub/b.jar"));
    }

    @Test
    public void createPropertiesAsksEachKey() throws Exception {
        File src = tmp.newFile("src.properties");
        Files.write(src.toPath(), "db.user=Database user\ndb.password=Database password\n".getBytes(StandardCharsets.ISO_8859_1));
        File dst = new File(tmp.getRoot(), "dst.properties");
        // The values in the source file are the prompts, and each answer becomes the value of its
        // key in the destination.
        run("properties", answers("Database user", "scott", "Database password", "tiger"), "src", src.getPath(), "dst", dst.getPath());
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(dst)) {
            properties.load(in);
        }
        assertEquals("scott", properties.getProperty("db.user"));
        assertEquals("tiger", properties.getProperty("db.password"));
    }

    @Test
    public void jpaCreateListsTheEntitiesOfTheJar() throws Exception {
        // The jar holds one entity and one plain class, so the listing must tell them apart.
        File jar = jar(Item.class, AntTasksTest.class);
        File dst = new File(tmp.getRoot(), "persistence.xml");
        run("jpa", "jar", jar.getPath(), "dst", dst.getPath());
        String xml = new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8);
        assertTrue(xml.contains("<persistence-unit name=\"demo\" transaction-type=\"JTA\">"));
        assertTrue(xml.contains("<jta-data-source>java:comp/env/jdbc/demo</jta-data-source>"));
        assertTrue(xml.contains("<class>" + Item.class.getName() + "</class>"));
        assertFalse(xml.contains("<class>" + AntTasksTest.class.getName() + "</class>"));
        assertTrue(xml.contains("<property name=\"hibernate.dialect\" value=\"org.hibernate.dialect.H2Dialect\"/>"));
        org.w3c.dom.NodeList properties = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dst)
                .getElementsByTagName("property");
        // The second property element, parsed back by a DOM parser, must give the text with the
        // ampersand and quotes intact, which holds only if the written attribute escapes them.
        assertEquals("jdbc:x://h/db?a=1&b=\"2\"", ((org.w3c.dom.Element) properties.item(1)).getAttribute("value"));
    }

    @Test
    public void junctionLoadsAndFailsOffWindows() throws Exception {
        File src = tmp.newFolder("target");
        try {
            // The task loads from the build file and then fails when it runs the external program,
            // and the message prefix shows the failure came from that step.
            run("junction", "src", src.getPath(), "dst", new File(tmp.getRoot(), "link").getPath());
            fail("junction.exe can't run here");
        } catch (BuildException expected) {
            assertTrue(expected.getMessage().startsWith("Error junction execution"));
        }
    }

    @Test
    public void successSetsThePropertyAndFailsOnDemand() {
        // A value of 0 sets ok to true; a value of 1 sets it to false, and fails the build only
        // when fail is true.
        assertEquals("true", run("success", "value", "0", "fail", "true").getProperty("ok"));
        assertEquals("false", run("success", "value", "1", "fail", "false").getProperty("ok"));
        try {
            run("success", "value", "1", "fail", "true");
            fail("a mismatch with failonerror must fail");
        } catch (BuildException expected) {
        }
    }

    @Test
    public void switchRunsTheMatchingCaseElseTheDefault() {
        run("switch", "value", "b");
        run("switch", "value", "z");
        // Both runs append to the same list: b matches a case, and z falls through to the default.
        assertEquals(java.util.Arrays.asList("case second", "case other"), echoes);
    }

    @Test
    public void forRunsTheTargetForEachItem() {
        run("lists");
        // One echo per item, in list order.
        assertEquals(java.util.Arrays.asList("server alpha:1", "server beta:2"), echoes);
    }

    @Test
    public void subversionCommitExportAndUserCommit() throws Exception {
        // Registers the file protocol so the local repository can be reached by its URL.
        FSRepositoryFactory.setup();
        File repo = new File(tmp.getRoot(), "repo");
        SVNURL url = SVNRepositoryFactory.createLocalRepository(repo, true, false);
        File wc = new File(tmp.getRoot(), "wc");
        SVNClientImpl client = SVNClientImpl.newInstance();
        // A plain client without credentials checks out the empty repository at its head.
        client.checkout(url.toString(), wc.getPath(), Revision.HEAD, true);
        File file = new File(wc, "readme.txt");
        Files.write(file.toPath(), "one".getBytes(StandardCharsets.UTF_8));
        client.add(file.getPath(), false);

        // Commits the added file as revision 1.
        run("commit", "path", wc.getPath());

        File export = new File(tmp.getRoot(), "export");
        // Export writes a plain copy of the repository into a new folder.
        run("export", "url", url.toString(), "path", export.getPath());
        assertEquals("one", new String(Files.readAllBytes(new File(export, "readme.txt").toPath()), StandardCharsets.UTF_8));

        Files.write(file.toPath(), "two".getBytes(StandardCharsets.UTF_8));
        // The user commit asks for a login, a password and a comment, in that order of prompts.
        Project project = run("usercommit", answers("Логин SVN", "user", "Пароль SVN", "secret", "Комментарий", "second change"),
                "path", wc.getPath());
        // The repository starts at revision 0 and the first commit made revision 1, so this one is
        // 2.
        assertEquals("2", project.getProperty("revision"));
        // The comment answer becomes the log message of revision 2.
        assertEquals("second change", SVNRepositoryFactory.create(url).getRevisionPropertyValue(2, "svn:log").getString());
    }
}
