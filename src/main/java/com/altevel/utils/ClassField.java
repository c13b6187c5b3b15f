/*
 * Describes one readable and writable property of a class, backed either by a public field or by a
 * no-argument getter paired with the setter ReflectAPI.getSetter finds, and reads, writes and
 * inspects annotations through whichever it holds. get_class_fields builds each class's
 * name-to-property map once and keeps it in a static ConcurrentHashMap shared by all callers;
 * getClassFields, getClassField and toString all go through it. For accessor pairs the backing
 * field is looked up lazily along the superclass chain and remembered in declared.
 */
package com.altevel.utils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClassField {

  private final Class klaz;
  private final String name;

  /**
   * Backing field of an accessor pair, found lazily by load; stays null for field-backed entries
   * and when no class in the chain declares it.
   */
  private Field declared;

  //field or two accessors
  private final Field field;
  private final Method getter;
  private final Method setter;

  /**
   * Per-class property maps; two threads missing the same class may both build one, and the later
   * put replaces the earlier, equal map.
   */
  private static final Map<Class, Map<String, ClassField>> cache;

  static {
    cache = new ConcurrentHashMap<Class, Map<String, ClassField>>();
  }

  private static Map<String, ClassField> get_class_fields(Class clazz) {
    Map<String, ClassField> map = cache.get(clazz);
    if (map == null) {
      List<ClassField> list = new ArrayList<ClassField>();
      Set<String> exists = new HashSet<String>();
      // Public fields, inherited ones included, come first, so when a field and an accessor pair
      // share a name the field wins: exists.add returns false for the accessor.
      for (Field field : clazz.getFields()) {
        ClassField fld = new ClassField(clazz, field);
        exists.add(fld.getName());
        list.add(fld);
      }
      for (Method method : clazz.getMethods()) {
        // Only no-argument get methods, and is methods returning boolean or Boolean, count, and
        // only when a setter is found.
        if (method.getParameterTypes().length == 0) {
          if (method.getName().indexOf("get") == 0) {
            Method setter = ReflectAPI.getSetter(method);
            if (setter == null) continue;
            ClassField fld = new ClassField(clazz, method, setter);
            if (exists.add(fld.getName())) list.add(fld);
          } else if (method.getName().startsWith("is")
              && (method.getReturnType() == boolean.class ||
              method.getReturnType() == Boolean.class)) {
            Method setter = ReflectAPI.getSetter(method);
            if (setter == null) continue;
            ClassField fld = new ClassField(clazz, method, setter);
            if (exists.add(fld.getName())) list.add(fld);
          }
        }
      }
      map = new HashMap<String, ClassField>();
      // A HashMap, so the order getClassFields returns follows hashing, not declaration.
      for (ClassField field : list) map.put(field.getName(), field);
      cache.put(clazz, map);
    }
    return map;
  }

  public static ClassField[] getClassFields(Class clazz) {
    Map<String, ClassField> map = get_class_fields(clazz);
    Collection<ClassField> values = map.values();
    return values.toArray(new ClassField[values.size()]);
  }

  /**
   * Throws NoSuchFieldException for names absent from the map, including getters that have no
   * setter.
   */
  public static ClassField getClassField(Class clazz, String name)
      throws NoSuchFieldException 
  {
    Map<String, ClassField> map = get_class_fields(clazz);
    ClassField field = map.get(name);
    if (field == null) throw new NoSuchFieldException(name);
    return field;
  }

  /**
   * Produces text such as pkg.Point{x: 1, y: 2}; a null object, or any failure while reading a
   * value, yields "-".
   */
  public static String toString(Object obj) {
    if (obj == null) return "-";
    try {
      StringBuilder builder = new StringBuilder();
      for (ClassField field : getClassFields(obj.getClass())) {
        if (builder.length() > 0) builder.append(", ");
        builder.append(field.getName()).append(": ").append(field.getValue(obj));
      }
      return obj.getClass().getName() + "{" + builder + "}";
    } catch (Exception e) { return "-"; }
  }

  public ClassField(Class klaz, Field field) {
    this.klaz = klaz;
    this.name = field.getName();
    this.field = field;
    getter = null;
    setter = null;
  }

  public ClassField(Class klaz, Method getter, Method setter) {
    this.klaz = klaz;
    // boolean getters carry the "is" prefix, the others "get"
    int prefix = getter.getName().startsWith("is") ? 2 : 3;
    // getFooBar gives "fooBar" and isActive gives "active"; only the first letter is lowered, so
    // getURL gives "uRL".
    name = getter.getName().substring(prefix, prefix + 1).toLowerCase() +
        getter.getName().substring(prefix + 1);
    field = null;
    this.getter = getter;
    this.setter = setter;
  }

  public boolean isFieldAccess() { return field != null; }
  public boolean isMethodsAccess() { return field == null; }

  public Class getKlaz() { return klaz; }
  public String getName() { return name; }
  /**
   * For accessor pairs the getter's return type stands for the property type.
   */
  public Class getType() { return field == null ? getter.getReturnType() : field.getType(); }
  public Type getGenericType() { return field == null ? getter.getGenericReturnType() : field.getGenericType(); }

  public <T extends Annotation> T getAnnotation(Class<T> annotation) {
    return field == null ? getter.getAnnotation(annotation) :
        field.getAnnotation(annotation);
  }

  /**
   * Searches the getter's declaring class and its superclasses, stopping before Object, for a
   * declared field of the same name; if none is found, declared stays null and the search repeats
   * on the next call. Reached only for accessor pairs, where getter is set.
   */
  private void load() {
    if (declared == null) {
      Class clazz = getter.getDeclaringClass();
      while (clazz != Object.class && declared == null) {
        try { declared = clazz.getDeclaredField(name); } catch (Exception e){}
        if (declared == null) clazz = clazz.getSuperclass();
      }
    }
  }

  /**
   * For an accessor pair, reads the annotation from the backing field rather than the getter; null
   * when no backing field exists.
   */
  public <T extends Annotation> T getFieldAnnotation(Class<T> annotation) {
    if (isFieldAccess()) return getAnnotation(annotation);
    load();
    if (declared == null) return null;
    return declared.getAnnotation(annotation);
  }

  /**
   * Looks on the field or getter first, then on the backing field.
   */
  public <T extends Annotation> boolean hasAnnotation(Class<T> annotation) {
    T annot = getAnnotation(annotation);
    if (annot == null) annot = getFieldAnnotation(annotation);
    return annot != null;
  }

  public Annotation[] getAnnotations() {
    return field == null ? getter.getAnnotations() : field.getAnnotations();
  }

  /**
   * Reads through the getter or the field; obj may be null only for static members, as reflection
   * requires.
   */
  public Object getValue(Object obj)
      throws InvocationTargetException, IllegalAccessException {
    return field == null ? getter.invoke(obj) : field.get(obj);
  }

  public void setValue(Object obj, Object value) 
      throws IllegalAccessException, InvocationTargetException {
    if (field == null) setter.invoke(obj, value);
    else field.set(obj, value);
  }

  /**
   * Accessor pairs always report false, even when their backing field is final.
   */
  public boolean isFinal() {
    return field != null && (Modifier.FINAL & field.getModifiers()) == Modifier.FINAL;
  }

  /**
   * For accessor pairs, the getter's static modifier decides.
   */
  public boolean isStatic() {
    if (field == null)
      return (Modifier.STATIC & getter.getModifiers()) == Modifier.STATIC;
    return (Modifier.STATIC & field.getModifiers()) == Modifier.STATIC;
  }

  public int getModifiers() {
    return field == null ? getter.getModifiers() : field.getModifiers();
  }

  private boolean equals(Object o1, Object o2) {
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  /**
   * Equal only when the other object is exactly a ClassField with the same declaring class and
   * name; hashCode uses the name alone, which stays consistent with this.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null || obj.getClass() != ClassField.class) return false;
    ClassField field = (ClassField)obj;
    return equals(field.klaz, klaz) && equals(field.name, name);
  }

  @Override
  public int hashCode() { return name.hashCode(); }

  @Override
  public String toString() { return "ClassField(" + klaz.getName() + "." + name + ")"; }

  /**
   * The field itself, or for an accessor pair its backing field, which may be non-public or null.
   */
  public Field asField() {
    if (field != null) return field;
    load();
    return declared;
  }

}
