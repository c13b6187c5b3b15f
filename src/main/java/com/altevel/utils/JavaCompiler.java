/*
 * Chooses a compiler implementation by class name and keeps one shared instance of it; subclasses
 * supply compile, which returns a map of InputStreams from a class name and its source, and may
 * use copy to move bytes between streams.
 */
package com.altevel.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Map;

public abstract class JavaCompiler {
    /**
     * Read only when the shared compiler is first built, so it must be set before the first
     * getCompiler call.
     */
    public static String className = "com.altevel.utils.compile.SunJavaC";

    private static JavaCompiler compiler;
    public static JavaCompiler getCompiler() throws Exception {
        if (compiler == null) {
            synchronized (JavaCompiler.class) {
                if (compiler == null) {
                    compiler = (JavaCompiler) Class.forName(className).newInstance();
                }
            }
        }
        return compiler;
    }


    public Map<String, InputStream> compile(String className, InputStream source) throws Exception {
        return compile(className, source, new PrintWriter(System.err));
    }

    public abstract Map<String, InputStream> compile(String className, InputStream source, PrintWriter out) throws Exception;

    protected void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[1024];
        int c;
        while ((c = in.read(b)) > 0) out.write(b, 0, c);
        out.flush();
    }
}
