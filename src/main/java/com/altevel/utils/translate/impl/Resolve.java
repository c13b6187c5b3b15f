/*
 * Strategies that produce the value of one destination field from a source object, where field
 * holds the destination field name that BeanTranslate matches against. Ignore yields null,
 * Reflective calls a method with the source as its only argument, and ByField reads the same-named
 * field of the source.
 */
package com.altevel.utils.translate.impl;

import com.altevel.utils.ClassField;

import java.lang.reflect.Method;

public abstract class Resolve<T, X> {

  protected final String field;

  protected Resolve(String field) {
    this.field = field;
  }

  protected abstract X resolve(T src) throws Exception;

  @Override
  public String toString() {
    return "{Resolver of " + field + "}";
  }

  public static final class Ignore extends Resolve {

    public Ignore(String field) {
      super(field);
    }

    @Override
    protected Object resolve(Object src) throws Exception {
      return null;
    }

    @Override
    public String toString() {
      return "{Ignore " + field + "}";
    }
  }

  public static final class Reflective extends Resolve {

    private final Object resolver;
    private final Method method;

    public Reflective(String field, Object resolver, Method method) {
      super(field);
      this.resolver = resolver;
      this.method = method;
    }

    @Override
    protected Object resolve(Object src) throws Exception {
      // The source is the only argument, so the method must take exactly one parameter compatible
      // with the source type; for a static method, resolver is ignored.
      return method.invoke(resolver, src);
    }

    @Override
    public String toString() {
      return "{Reflective of " + field + "}";
    }
  }

  public static final class ByField extends Resolve {

    private final ClassField classField;

    public ByField(ClassField classField) {
      super(classField.getName());
      this.classField = classField;
    }

    @Override
    protected Object resolve(Object src) throws Exception {
      return classField.getValue(src);
    }

    @Override
    public String toString() {
      return "{Field resolver " + field + "}";
    }
  }

}
