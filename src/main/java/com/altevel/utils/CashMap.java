/*
 * Weak-keyed map: an entry can vanish once its key is unreachable elsewhere.
 */
package com.altevel.utils;

import java.util.Map;
import java.util.WeakHashMap;

public class CashMap<K, V> extends WeakHashMap<K, V> implements Map<K, V> {

  private final int size;

  public CashMap() { this(0); }

  public CashMap(int size) {
    this.size = size;
  }

}
