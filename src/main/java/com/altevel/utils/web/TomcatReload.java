/*
 * Command-line helper that asks a running local Tomcat manager to reload one web application. It
 * requires -tomcat and takes -idea from the launcher's bin path property when absent. It loads the
 * Ant jars under that directory plus Tomcat's catalina-ant.jar, and drives ReloadTask through
 * reflection so none of those jars is needed at compile time.
 */
package com.altevel.utils.web;

import com.altevel.utils.Options;
import com.altevel.utils.Utils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class TomcatReload {

  public static void main(String[] args) throws Exception {
    final Options options = Utils.getRuntimeOptions(args);

    if (options.getOption("tomcat") == null)
      throw new Exception("Option -tomcat not found");

    if (options.getOption("idea") == null) {
      String path = System.getProperty("idea.launcher.bin.path");
      if(path == null)
        throw new Exception("Option -idea not found");
      else
        options.setOption("idea",new File(path).getParentFile().getAbsolutePath());
    }

    // The Ant and catalina-ant jars get a class loader of their own (the system class loader
    // takes no jars since Java 9), which is also the thread's context loader.
    final java.util.List<URL> urls = new java.util.ArrayList<URL>();

    final File dir = new File(options.getOption("idea"), "lib/ant/lib");
    for (File file : dir.listFiles())
      urls.add(file.toURI().toURL());

    final URL url = new File(new File(options.getOption("tomcat"), "lib"), "catalina-ant.jar").toURI().toURL();
    urls.add(url);
    Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader()));

    // Defaults: port 8080, application path "/", user admin and an empty password.
    reload(options.getOption("port", "8080"), options.getOption("appl", "/"), options.getOption("user", "admin"), options.getOption("password", ""));
  }

  private static void reload(String port, String appl, String user, String password) throws Exception {
    // Must run after main installs the context class loader, since ReloadTask is only reachable
    // through it.
    final Class clazz = Class.forName("org.apache.catalina.ant.ReloadTask", true, Thread.currentThread().getContextClassLoader());
    final Object task = clazz.newInstance();
    clazz.getMethod("setPath", String.class).invoke(task, appl);
    clazz.getMethod("setUrl", String.class).invoke(task, "http://localhost:" + port + "/manager");
    clazz.getMethod("setUsername", String.class).invoke(task, user);
    clazz.getMethod("setPassword", String.class).invoke(task, password);
    try{
      // Exceptions from execute are discarded, so the program ends normally whether or not the
      // reload succeeded.
      clazz.getMethod("execute").invoke(task);
    }catch (Exception e){}
  }

}
