/*
 * Runs command line mains in a child JVM and checks their effects on files under a temporary
 * folder. Each test writes its input files, starts the main through Java with the temporary root
 * as working directory, then reads back what it printed or wrote. The translation test talks to
 * the child's console one prompt at a time in windows-1251.
 */
package com.altevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {

    /**
     * Charset of the child's console in the interactive test, and of the single-byte files the
     * encoder test writes.
     */
    private static final Charset CP1251 = Charset.forName("windows-1251");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainCallsAClassFromTheLibsFolder() throws Exception {
        // Two separate jars, so the child has to find demo.Other in a jar other than the one
        // holding the main it started.
        File libs = tmp.newFolder("libs");
        Java.jar(new File(libs, "hello.jar"), "demo.Hello",
                "package demo; public class Hello { public static void main(String[] a) throws Exception {"
                        + " Class<?> c = Thread.currentThread().getContextClassLoader().loadClass(\"demo.Other\");"
                        + " System.out.println(\"hello \" + a[0] + \" \" + c.getName()); } }");
        Java.jar(new File(libs, "other.jar"), "demo.Other", "package demo; public class Other {}");
        // The working directory is the temporary root, where the libs folder sits; demo.Hello and
        // world are passed on, so Hello prints its first argument and the name of the class it
        // loaded.
        String out = Java.run(tmp.getRoot(), "", "com.altevel.utils.Main", "demo.Hello", "world");
        assertTrue(out, out.contains("hello world demo.Other"));
    }

    /**
     * Reads through a reader in the given charset; with ISO-8859-1 this reads the files the way
     * property files are written, decoding backslash escapes.
     */
    private Properties load(File file, Charset charset) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(new java.io.InputStreamReader(in, charset));
        }
        return properties;
    }

    @Test
    public void jiraAsksTheMissingTranslations() throws Exception {
        File en = tmp.newFile("D:\\Temp\\jira\\JiraWebActionSupport_en_UK.properties");
        File ru = tmp.newFile("D:\\Temp\\jira\\JiraWebActionSupport_ru_RU.properties");
        // Three English keys and one Russian key already translated, written as a backslash escape
        // of the text asserted below, which leaves two keys to ask for.
        Files.write(en.toPath(), "ok=OK\ncancel=Cancel\nskip=Skip\n".getBytes("ISO-8859-1"));
        Files.write(ru.toPath(), "ok=\\u0414\\u0430\n".getBytes("ISO-8859-1"));

        Process process = Java.start(tmp.getRoot(), "com.altevel.JIRA");
        InputStream out = process.getInputStream();
        OutputStream in = process.getOutputStream();
        // The first line reports progress as 1 of 3 keys translated.
        assertTrue(Java.readUntil(out, "\n", CP1251).contains("1/3"));
        // Keys come in hash order: answer each prompt by its English text.
        for (int i = 0; i < 2; i++) {
            // Each prompt ends with a colon and a space, and an empty answer leaves that key
            // untranslated.
            String prompt = Java.readUntil(out, ": ", CP1251);
            in.write((prompt.contains("Cancel") ? "Отмена\n" : "\n").getBytes(CP1251));
            in.flush();
        }
        // Closing input ends the dialog, and the remaining output is drained so the child cannot
        // block on a full pipe before it exits.
        in.close();
        process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());

        Properties translated = load(ru, Charset.forName("ISO-8859-1"));
        assertEquals("Отмена", translated.getProperty("cancel"));
        assertEquals("Да", translated.getProperty("ok"));
        // The skipped key stays out of the translated file.
        assertFalse(translated.containsKey("skip"));
        Properties update = load(new File(tmp.getRoot(), "D:\\Temp\\jira\\update.properties"), Charset.forName("ISO-8859-1"));
        // The update file holds only the one answer given in this run, not the key that was
        // translated before.
        assertEquals(1, update.size());
        assertEquals("Отмена", update.getProperty("cancel"));
    }

    @Test
    public void win1251EncoderReencodesTheTree() throws Exception {
        File src = tmp.newFolder("D:\\Projects\\Sigma\\PC");
        // A windows-1251 source in a subfolder, a source already in UTF-8 and a non-Java file
        // cover the three cases checked below.
        new File(src, "pkg").mkdirs();
        Files.write(new File(src, "pkg/A.java").toPath(), "// Привет".getBytes(CP1251));
        Files.write(new File(src, "B.java").toPath(), "// Привет".getBytes("UTF-8"));
        Files.write(new File(src, "C.txt").toPath(), "Привет".getBytes(CP1251));
        Java.run(tmp.getRoot(), "", "com.altevel.utils.io.Win1251Encoder");
        // The output tree sits beside the source tree, under the same name with a .UTF suffix.
        File dst = new File(tmp.getRoot(), "D:\\Projects\\Sigma\\PC.UTF");
        assertEquals("// Привет", new String(Files.readAllBytes(new File(dst, "pkg/A.java").toPath()), "UTF-8"));
        // A source already in UTF-8 keeps its text rather than being decoded again as
        // windows-1251.
        assertEquals("// Привет", new String(Files.readAllBytes(new File(dst, "B.java").toPath()), "UTF-8"));
        // The text file stays in windows-1251, so only Java sources are re-encoded.
        assertEquals("Привет", new String(Files.readAllBytes(new File(dst, "C.txt").toPath()), CP1251));
    }
}
