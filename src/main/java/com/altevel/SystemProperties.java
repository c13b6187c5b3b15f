/*
 * Exposes configuration values drawn from JVM system properties, which take precedence, merged
 * with every META-INF/system.properties on the context class loader. The files are parsed once per
 * loader into a cached map from key to a set of values. Those sets feed single-value lookups,
 * multi-value lookups and the key listing, and store writes the merged view back in the same
 * bracketed format the parser reads.
 */
package com.altevel;

import com.altevel.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class SystemProperties {

  // *********************************************************************************************
  public final static boolean DEBUG = "true".equalsIgnoreCase(
      System.getProperty("EBUG", "false").trim())
      || "yes".equalsIgnoreCase(System.getProperty("EBUG", "false").trim())
      || "true".equalsIgnoreCase(System.getenv("JAVA_DEBUG"))
      || "yes".equalsIgnoreCase(System.getenv("JAVA_DEBUG"));

  /**
   * Same rule as DEBUG, using system property EV and environment variable JAVA_DEV.
   */
  public final static boolean DEV = "true".equalsIgnoreCase(
      System.getProperty("EV", "false").trim())
      || "yes".equalsIgnoreCase(System.getProperty("EV", "false").trim())
      || "true".equalsIgnoreCase(System.getenv("JAVA_DEV"))
      || "yes".equalsIgnoreCase(System.getenv("JAVA_DEV"));

  // *********************************************************************************************
  private static final Map<ClassLoader, Map<String, Set<String>>> properties = new HashMap<>();

  private synchronized static Map<String, Set<String>> getProperties() {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    Map<String, Set<String>> properties = SystemProperties.properties.get(loader);
    if (properties == null) {
      properties = new HashMap<String, Set<String>>();
      try {
        // All matching resources on the classpath are read, so several jars can contribute values
        // to the same key.
        Enumeration<URL> en = loader.getResources("META-INF/system.properties");
        if (en != null) while (en.hasMoreElements()) {
          URL url = en.nextElement();
          try {
            InputStream in = url.openStream();
            Properties props = new Properties();
            try {
              props.load(in);
            } finally {
              in.close();
            }
            for (String key : props.stringPropertyNames()) {
              Set<String> set = properties.get(key);
              if (set == null) properties.put(key, set = new HashSet<String>());
              String value = props.getProperty(key);
              // A value starting with a backslash and a bracket is a literal. Only the backslash
              // is removed, which keeps "[x]" as a single value instead of a list.
              if (value.startsWith("\\[")) set.add(value.substring(1).trim());
              else if (value.startsWith("[")) {
                // A bracketed value is a list: the first and last characters are dropped, it is
                // split on ';', and the pieces are trimmed, with empty ones skipped. For example,
                // "[a; b;]" yields a and b.
                value = value.substring(1, value.length() - 1);
                String[] vals = value.split(";");
                for (String val : vals) if (!Utils.empty(val)) set.add(val.trim());
              } else set.add(value);
            }
          } catch (Exception e) {
            // A broken file is reported and skipped, and the remaining resources are still read.
            System.err.println("Error of load system.properties from " + url);
          }
        }
      } catch (IOException e) {
        System.err.println("Error of load system.properties resources:" + e);
      }
      // The map is cached even if reading failed, so later calls on this loader reuse the partial
      // result.
      SystemProperties.properties.put(loader, properties);
    }
    return properties;
  }

  public static String getProperty(String key) {
    return getProperty(key, null);
  }

  public static String getProperty(String key, String defaultValue) {
    String value = System.getProperty(key);
    if (value == null) {

      Set<String> list = getProperties().get(key);
      // When the files give several values, the first in HashSet order is used.
      if (list != null && !list.isEmpty()) value = list.iterator().next();
    }
    // A value that Utils.empty rejects, whether from a system property or a file, is replaced by
    // the default.
    return Utils.empty(value) ? defaultValue : value;
  }

  public static String[] getProperties(String key) {
    Collection<String> set = getProperties().get(key);
    String system = System.getProperty(key);
    if (set == null && system == null) return new String[0];
    if (set == null) return new String[] { system };
    if (system != null) {
      // The cached set is copied before the system property is added, so the shared map is not
      // changed. For example, file values {a} and system value b return {a, b}.
      set = new HashSet<>(set);
      set.add(system);
    }
    return set.toArray(new String[set.size()]);
  }

  public static Set<String> getPropertyNames() {
    Set<String> set = new HashSet<>(System.getProperties().stringPropertyNames());
    set.addAll(getProperties().keySet());
    return set;
  }

  public static void store(OutputStream out) throws IOException {
    store(new OutputStreamWriter(out));
  }

  public static void store(Writer out) throws IOException {
    Properties properties = new Properties();
    for (String key : getPropertyNames()) {
      String[] values = getProperties(key);
      if (values.length > 0) {
        if (values.length == 1) {
          if (!Utils.empty(values[0])) {
            // A single value that starts with '[' gets a backslash prefix, so reloading reads it
            // as a literal rather than a list.
            if (values[0].charAt(0) == '[') properties.setProperty(key, "\\" + values[0]);
            else properties.setProperty(key, values[0]);
          }
        } else {
          StringBuilder str = new StringBuilder();
          for (String value : values) {
            if (str.length() > 0) str.append("; ");
            str.append(value);
          }
          // Several values are written as "[a; b]", which the loader splits back into a and b.
          properties.setProperty(key, "[" + str + "]");
        }
      }
    }
    properties.store(out, "META-INF/system.properties");
  }
}
