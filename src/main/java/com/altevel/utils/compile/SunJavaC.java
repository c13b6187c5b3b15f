/*
 * Compiles a single Java source given as a stream with the javac entry point and returns the class
 * files it produces as open streams keyed by class name. Each compile call makes a fresh random
 * folder under HOME/sigma, writes the source there and runs javac. javac's messages are captured
 * in memory and the folder path is cut out of them before they reach the caller's writer. The
 * whole HOME/sigma tree is deleted once, when the class loads.
 */
package com.altevel.utils.compile;

import com.altevel.utils.JavaCompiler;
import com.sun.tools.javac.Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class SunJavaC extends JavaCompiler {

    /**
     * Base folder for work directories. The system property is tried first, then the temp
     * directory, then the working directory.
     */
    public static String HOME = System.getProperty("sigma.sun.javac");

    static {

        if (HOME == null) HOME = System.getProperty("java.io.tmpdir");
        if (HOME == null) HOME = System.getProperty("user.dir");
        // Removes folders left by earlier runs before any compile can start.
        clear(new File(HOME + "/sigma"));
    }

    private static void clear(final File dir) {

        if (dir.exists()) {

            for (final File file : dir.listFiles()) {

                if (file.isDirectory()) clear(file);
                else file.delete();
            }
            dir.delete();
        }
    }

    private File getTempDirectory() {

        // Draws numbers from 0 to 99999 until one names no existing folder. The loop only ends by
        // returning.
        for (int i = (int) (100000 * Math.random()); true; i = (int) (100000 * Math.random())) {

            if (!(new File(HOME + "/sigma/javac" + i)).exists()) {

                return new File(HOME + "/sigma/javac" + i + "/");
            }
        }
    }

    @Override
    public Map<String, InputStream> compile(final String className, final InputStream source, final PrintWriter out) throws Exception {

        final File dir = getTempDirectory();
        System.out.println("compile>" + className + ";" + dir);
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        final Map<String, InputStream> map = docompile(dir, className, source, new PrintWriter(stream));
        String s = new String(stream.toByteArray());
        // Strips every occurrence of the folder path, so a message like "<dir>/Foo.java:3: error"
        // becomes "/Foo.java:3: error".
        for (int z = s.indexOf(dir.getAbsolutePath()); z > -1; z = s.indexOf(dir.getAbsolutePath())) {

            s = s.substring(0, z) + s.substring(z + dir.getAbsolutePath().length());
        }
        out.println(s);
        out.flush();
        return map;
    }

    private Map<String, InputStream> docompile(final File dir, final String className, final InputStream source, final PrintWriter out) throws Exception {

        // The source is written, and its stream closed, only when mkdirs reports a newly created
        // folder.
        if (dir.mkdirs()) {

            final FileOutputStream file = new FileOutputStream(dir.getAbsolutePath() + "/" + className + ".java");
            try {

                copy(source, file);

            } finally {
                source.close();
                file.close();
            }
        }

        Main.compile(new String[]{dir.getAbsolutePath() + "/" + className + ".java"}, out);
        final File[] files = dir.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(final File dir, final String name) {

                return (name.indexOf(".class") > -1);
            }
        });
        final Map<String, InputStream> map = new HashMap<String, InputStream>();
        for (final File file : files) {

            // The key is the name up to the first dot, so Foo$1.class maps to Foo$1. The caller
            // must close each returned stream.
            map.put(file.getName().substring(0, file.getName().indexOf('.')), new FileInputStream(file));
        }
        return map;
    }
}
