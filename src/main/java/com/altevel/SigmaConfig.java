/*
 * Merges every sigma.properties file visible to a class loader into one multi-valued map and
 * caches it per loader. Each value is split on ';', and the pieces from all files under the same
 * key are pooled into a set, so duplicates collapse. Lookups are synchronized and read the cached
 * map.
 */
package com.altevel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigmaConfig {

  private final static Logger logger = LoggerFactory.getLogger(SigmaConfig.class);
  private final static HashMap<ClassLoader, SigmaConfig> properties = new HashMap<>();
  private final HashMap<String, String[]> values;

  public synchronized static SigmaConfig getConfig() {
    // The context loader is preferred so each web application gets its own config. The class's own
    // loader is used only when no context loader is set.
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = SigmaConfig.class.getClassLoader();
    SigmaConfig config = properties.get(loader);
    if (config == null) {
      HashMap<String, Set<String>> map = new HashMap<>();
      try {
        Enumeration<URL> en = loader.getResources("sigma.properties");
        while (en.hasMoreElements()) {
          InputStream in = en.nextElement().openStream();
          Properties props = new Properties();
          try {
            props.load(in);
          } finally {
            in.close();
          }
          Enumeration<String> e = (Enumeration<String>) props.propertyNames();
          while (e.hasMoreElements()) {
            String key = e.nextElement();
            // For example, "a;b" in one file and "b;c" in another give the set {a, b, c}.
            String[] val = props.getProperty(key).split(";");
            Set<String> set = map.get(key);
            if (set == null) map.put(key, set = new HashSet<>());
            set.addAll(Arrays.asList(val));
          }
        }
      } catch (IOException e) {
        // The config is still built and cached from whatever was read before the failure, so a
        // failed read is not retried for this loader.
        logger.warn("Error of read sigma.properites:" + e, e);
      }
      HashMap<String, String[]> values = new HashMap<>();
      for (String key : map.keySet()) {
        Set<String> set = map.get(key);
        if (set.size() > 0) values.put(key, set.toArray(new String[set.size()]));
      }
      config = new SigmaConfig(values);
      properties.put(loader, config);
    }
    return config;
  }

  private SigmaConfig(HashMap<String, String[]> values) {
    this.values = values;
  }

  public synchronized String[] getValues(String key) {
    return values.get(key);
  }

  public synchronized String getValue(String key) {
    String[] values = getValues(key);
    // The first element comes from HashSet order, so with several values the one returned is not
    // tied to file order.
    return values == null ? null : values[0];
  }

}
