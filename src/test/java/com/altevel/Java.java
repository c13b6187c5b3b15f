/*
 * Test helpers that start a main class in a child JVM, feed and read its console, and build jars
 * from source text. start and run build the same command line from this JVM's java binary and an
 * absolute form of the test class path, so the child sees the same classes from any working
 * directory. readUntil lets a test answer prompts one at a time on a process from start, while run
 * suits a main that takes all its input up front.
 */
package com.altevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

/** Starts a main in a new JVM on the test class path, as a user starts a tool from the shell. */
public final class Java {

    /**
     * The child runs in dir, and standard error is merged into the output so one stream holds
     * everything it prints.
     */
    public static Process start(File dir, String... args) throws IOException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    }

    /** Runs the main to its end with the given standard input and returns what it printed. */
    public static String run(File dir, String input, String... args) throws Exception {
        Process process = start(dir, args);
        // Closing the stream after writing sends end of input, so a main that reads to the end can
        // finish.
        try (OutputStream in = process.getOutputStream()) {
            in.write(input.getBytes("UTF-8"));
        }
        String out = new String(process.getInputStream().readAllBytes(), "UTF-8");
        // A nonzero exit fails the test and shows everything the child printed.
        if (process.waitFor() != 0) throw new AssertionError("exit " + process.exitValue() + ":\n" + out);
        return out;
    }

    /** Reads the output up to the next text ending with the given suffix. */
    public static String readUntil(InputStream in, String suffix, Charset charset) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
            // The whole buffer is decoded after each byte, so a multibyte character matches only
            // once it is complete; if the stream ends before the suffix, whatever was read is
            // returned.
            if (new String(out.toByteArray(), charset).endsWith(suffix)) break;
        }
        return new String(out.toByteArray(), charset);
    }

    public static String classPath() {
        String cp = System.getProperty("java.class.path");
        StringBuilder str = new StringBuilder();
        for (String part : cp.split(File.pathSeparator)) {
            if (str.length() > 0) str.append(File.pathSeparator);
            // Each entry is made absolute because the child's working directory is dir, and a
            // relative entry would resolve against it.
            str.append(new File(part).getAbsolutePath());
        }
        return str.toString();
    }

    /** Compiles the sources (class name, source text pairs) into a jar. */
    public static File jar(File jar, String... sources) throws Exception {
        // Sources come as name and text pairs, so the array length must be even; a name such as
        // demo.Hello becomes demo/Hello.java under a temporary directory.
        File dir = Files.createTempDirectory("src").toFile();
        List<String> files = new ArrayList<String>(Arrays.asList("-d", dir.getPath(), "-cp", classPath()));
        for (int i = 0; i < sources.length; i += 2) {
            File file = new File(dir, sources[i].replace('.', '/') + ".java");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), sources[i + 1].getBytes("UTF-8"));
            files.add(file.getPath());
        }
        // The compiler gets the test class path so the sources can use test and library classes,
        // and a nonzero result fails the test.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, files.toArray(new String[0])) != 0)
            throw new AssertionError("compile failed");
        try (JarOutputStream out = new JarOutputStream(new java.io.FileOutputStream(jar))) {
            for (int i = 0; i < sources.length; i += 2) {
                // Only the class named after each source goes into the jar, under the path of its
                // source.
                String name = sources[i].replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(name));
                out.write(Files.readAllBytes(new File(dir, name).toPath()));
            }
        }
        return jar;
    }
}
