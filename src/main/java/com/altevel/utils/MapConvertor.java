/*
 * Converts between objects and maps keyed by field name using reflection. Both directions read an
 * object's fields through a per-class cache that holds the instance fields that are neither final
 * nor transient, collected up through every superclass below Object. Object2Map copies each field
 * value into a new map. Map2Object instantiates a named class and sets each field from the map
 * entry of the same name, converted to the field's type by ReflectAPI.valueOf.
 */
package com.altevel.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapConvertor {
  /**
   * Class to its field set; every access synchronizes on the map itself, since a HashMap has no
   * locking of its own.
   */
  private static final Map<Class,Set<Field>> cache = new HashMap<Class,Set<Field>>();

  public static DataConvertor<Object, Map<String, Object>> getObject2MapConvertor() {
    return Object2Map.instance;
  }

  public static DataConvertor<Map<String, Object>, Object> getMap2ObjectConvertor() {
    return Map2Object.instance;
  }

  /**
   * Список полей класса
   *
   * @param klaz класс
   * @return поля
   */
  @SuppressWarnings({"unchecked"})
  private static Set<Field> getFieldList(Class klaz) {
    Set<Field> set = null;
    synchronized (cache) {
      set = cache.get(klaz);
    }
    // The set is built outside the lock, so two threads may both build one for the same class; the
    // later put replaces the first with an equal set.
    if (set == null) {
      set = getClassFields(klaz);
      synchronized (cache) {
        cache.put(klaz, set);
      }
    }
    return set;
  }

  /**
   * Список полей класса
   *
   * @param klaz класс
   */
  private static Set<Field> getClassFields(Class klaz) {
    Set<Field> set = new HashSet<Field>();
    Field[] fields = klaz.getDeclaredFields();
    for (Field field : fields) {
      // Static, final and transient fields are left out of both directions.
      if ((field.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
      if ((field.getModifiers() & Modifier.FINAL) == Modifier.FINAL) continue;
      if ((field.getModifiers() & Modifier.TRANSIENT) == Modifier.TRANSIENT) continue;
      // setAccessible lets get and set reach private fields.
      if (!field.isAccessible()) field.setAccessible(true);
      set.add(field);
    }
    klaz = klaz.getSuperclass();
    // Recursion adds the fields of every superclass below Object.
    if (klaz != null && !klaz.equals(Object.class)) set.addAll(getClassFields(klaz));
    return set;
  }

  private static class Object2Map implements DataConvertor<Object, Map<String, Object>> {
    public static final Object2Map instance = new Object2Map();

    public Map<String, Object> convert(Object value) {
      return convert(value, null);
    }

    /*
      * Объект конвертируется в таблицу, в которой
      *   Имя - имя поля
      *   Значение - значение поля
      *
     */
    public Map<String, Object> convert(Object value, String options) {
      if (value == null) return null;
      Map<String, Object> map;
      // options, when given, names a Map class with a no-argument constructor, which is filled
      // instead of the default HashDataMap.
      if (options == null) map = new HashDataMap();
      else {
        try {
          map = (Map<String, Object>) Class.forName(options).newInstance();
        } catch (Exception e) {
          throw new RuntimeException("Class \"" + options + "\" not exists, or it's not Map");
        }
      }
      Set<Field> set = MapConvertor.getFieldList(value.getClass());
      try {
        for (Field field : set) {
          map.put(field.getName(), field.get(value));
        }
        return map;
      } catch (Exception e) {
        throw new RuntimeException("Error of object2map conversion:" + e, e);
      }
    }
  }

  private static class Map2Object implements DataConvertor<Map<String, Object>, Object> {
    public static final Map2Object instance = new Map2Object();

    public Object convert(Map<String, Object> value) {
      throw new UnsupportedOperationException("conver(Map) is unsupported");
    }
    
    /*
      * Таблица конвертируется в объект класса options, в которой
      *   Имя - имя поля
      *   Значение - значение поля
      *
     */
    public Object convert(Map<String, Object> map, String options) {
      if (map == null) return null;
      Object object;
      try {
        // options is required here and names the target class, which needs a no-argument
        // constructor; a field whose name is absent from the map is still set, from the null that
        // map.get returns, through ReflectAPI.valueOf.
        object = Class.forName(options).newInstance();
      } catch (Exception e) {
        throw new RuntimeException("Class \"" + options + "\" not exists or it hasn't a default constructor");
      }
      Set<Field> set = MapConvertor.getFieldList(object.getClass());
      try {
        for (Field field : set) {
          field.set(object, ReflectAPI.valueOf(map.get(field.getName()), field.getType()));
        }
        return object;
      } catch (Exception e) {
        throw new RuntimeException("Error of map to object conversion:" + e, e);
      }
    }
  }
}
