/*
 * Interns typed names: typeOf returns one shared ObjectType per pair of class name and name, so
 * equals can compare by identity. Holder externalizes a type as its two strings. On reading, it
 * looks the type up through typeOf again, so the result is that same shared object.
 */
package com.altevel.utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

/**
 * Тип объекта
 */
public class ObjectType<X> {
  private final String clazz;
  private final String name;

  private ObjectType(String clazz, String name) {
    this.clazz = clazz;
    this.name = name;
  }

  public int hashCode() {
    // Hashing by name alone agrees with identity equality, since equal objects are the same
    // object.
    return name.hashCode();
  }

  public boolean equals(Object obj) {
    return obj == this;
  }

  public String toString() {
    return name;
  }


  /**
   * Class name to a map from name to type; the outer map is locked only to find or create the
   * inner one, and each inner map has its own lock for lookups and inserts.
   */
  private final static Map<String, Map<String, ObjectType>> map = new HashMap<String, Map<String, ObjectType>>();

  public static <X> ObjectType<X> typeOf(Class<X> clazz, String name) {
    return typeOf(clazz.getName(), name);
  }

  private static <X> ObjectType<X> typeOf(String clazz, String name) {
    Map<String, ObjectType> data;
    synchronized (map) {
      data = map.get(clazz);
      if (data == null) {
        data = new HashMap<String, ObjectType>();
        map.put(clazz, data);
      }
    }
    ObjectType<X> type;
    synchronized (data) {
      type = (ObjectType<X>) data.get(name);
      if (type == null) {
        type = new ObjectType<X>(clazz, name);
        data.put(name, type);
      }
    }
    return type;
  }

  public static final class Holder<X> implements Externalizable {
    private ObjectType<X> value;

    public Holder() {
    }

    public Holder(ObjectType<X> value) {
      this.value = value;
    }

    public ObjectType<X> getValue() {
      return value;
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeObject(value.clazz);
      out.writeObject(value.name);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      String clazz = (String) in.readObject();
      String name = (String) in.readObject();
      // the one instance of this type, as equals compares by identity
      value = typeOf(clazz, name);
    }
  }
}
