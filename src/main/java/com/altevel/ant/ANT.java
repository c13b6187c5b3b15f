/*
 * Static registry that lets objects be shared by key across code in the same class loader.
 */
package com.altevel.ant;

import java.util.HashMap;
import java.util.Map;

public class ANT {

  private static Map<String, Object> registry = new HashMap<>();

  public static void registry(String key, Object obj) {
    registry.put(key, obj);
  }

  @SuppressWarnings("unchecked")
  public static <X> X getObject(String key) {
    // The cast is unchecked, so a mismatched type only fails where the caller uses the result.
    return (X) registry.get(key);
  }
}
