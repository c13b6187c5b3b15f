/*
 * Launches another class's main method with every jar in the working directory's libs folder
 * available: the jars go into a URLClassLoader that becomes the thread's context loader, and they
 * are appended to the java.class.path property. The first argument names the class to run, and the
 * remaining ones are passed on to it.
 */
package com.altevel.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class Main {
    public static void main(String... args) throws Exception {
        File home = new File("");
        System.out.println("Use home directory: " + home.getAbsolutePath());
        // new File("") resolves to the working directory, so libs/ is looked up there.
        home = new File(home.getAbsolutePath());
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        {
            java.util.List<URL> urls = new java.util.ArrayList<URL>();
            File[] libs = (new File(home, "libs/")).listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            String cp = System.getProperty("java.class.path");
            // listFiles returns null when libs/ is missing, leaving the loader with no jars.
            if (libs != null) for (File lib : libs) {
                System.out.println(lib.getName() + " add to classpath");
                urls.add(lib.toURI().toURL());
                cp += File.pathSeparatorChar + lib.getAbsolutePath();
            }
            System.setProperty("java.class.path", cp);
            // Since Java 9 the system class loader takes no jars: the libs get a loader of their own.
            URLClassLoader libLoader = new URLClassLoader(urls.toArray(new URL[0]), loader);
            Thread.currentThread().setContextClassLoader(libLoader);

            if (args.length == 0) throw new Exception("Runtime argument[1] must be classname");
            Class clazz = Class.forName(args[0], true, libLoader);
            Method method;
            try {
                method = clazz.getMethod("main", String[].class);
            } catch (Exception e) {
                throw new Exception("public static void main(String[] args) method not found in class " + clazz.getName());
            }
            String[] arg = new String[args.length - 1];
            for (int i = 0; i < arg.length; i++) arg[i] = args[i + 1];
            // The cast passes arg as the single String[] parameter instead of spreading it as
            // varargs; an exception thrown by the target main comes back wrapped in
            // InvocationTargetException.
            method.invoke(null, (Object) arg);
        }

    }
}
