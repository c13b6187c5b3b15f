/*
 * Copies values from a source bean into a destination bean field by field, and each destination
 * field has its own Resolve. The constructor pairs each destination field with an explicit Resolve
 * of the same name, or else with the source field of that name; register also stores the rule in
 * the Translate registry. During translate each value passes through the context and is then set
 * directly, or copied into a fresh collection or map of the field's type. Type mismatches are
 * logged, not thrown.
 */
package com.altevel.utils.translate.impl;

import com.altevel.utils.ClassField;
import com.altevel.utils.ReflectAPI;
import com.altevel.utils.translate.Translate;
import com.altevel.utils.translate.TranslateContext;
import com.altevel.utils.translate.TranslateRule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BeanTranslate<S, D> extends TranslateRule<S, D> {

  private static final Logger logger = LoggerFactory.getLogger(BeanTranslate.class);

  public static <T, X> BeanTranslate<T, X> register(Class<T> src, Class<X> dst, Resolve<T, ?>... resolves) {
    final BeanTranslate<T, X> translate = new BeanTranslate<>(src, dst, resolves);
    Translate.register(src, dst, translate);
    return translate;
  }

  public static <T, X> void inversely(Class<T> src, Class<X> dst) {
    inversely(src,dst,new Resolve[0],new Resolve[0]);
  }

  /**
   * Registers two independent rules, a for src to dst and b for the reverse. The shorter overload
   * passes empty arrays, so both directions match fields by name only.
   */
  public static <T, X> void inversely(Class<T> src, Class<X> dst, Resolve<T, ?>[] a, Resolve<X, ?>[] b) {
    register(src, dst,a);
    register(dst, src,b);
  }

  private final Map<ClassField, Resolve> resolves = new HashMap<>();

  public BeanTranslate(Class<S> src, Class<D> dst, Resolve<S, ?>... resolves) {
    super(src, dst);
    for (ClassField field : ClassField.getClassFields(dst)) {
        Resolve resolve = null;
        // The first explicit resolve with this field's name wins, so a Resolve.Ignore entry stops
        // the same-named source field from being used.
        for (Resolve r : resolves) {
          if (field.getName().equals(r.field)) {
            resolve = r;
            break;
          }
        }
        // fall back to the source field of the same name, if there is one
        if (resolve == null) try {
          resolve = new Resolve.ByField(ClassField.getClassField(src, field.getName()));
        } catch (NoSuchFieldException e) {}
        // Fields with neither an explicit resolve nor a same-named source field stay out of the
        // map, so translate never touches them.
        if (resolve != null)
          this.resolves.put(field, resolve);
      }
  }

  @Override
  protected void translate(S src, D dst, TranslateContext context) throws Exception {
    for (ClassField field : resolves.keySet()) {
      Resolve resolve = resolves.get(field);
      logger.debug("Use resolve {} for field {}", resolve, this.dst.getName() + "." + field.getName());
      Object value = resolve.resolve(src);
      value = context.valueOf(value);
      // A null value leaves the destination field as it was.
      if (value != null) {
        if(value instanceof Collection){
          if(Collection.class.isAssignableFrom(field.getType())) {
            final Collection set;
            // Interface types get a default implementation: a HashSet for Set subtypes and an
            // ArrayList otherwise, e.g. for List or Collection. Other types are created through
            // their no-argument constructor.
            if(field.getType().isInterface()) {
              if (Set.class.isAssignableFrom(field.getType()))
                set = new HashSet();
              else
                set = new ArrayList();
            }
            else
              set = (Collection) field.getType().newInstance();
            set.addAll((Collection) value);
            field.setValue(dst,set);
          } else
            logger.warn("Field {} of {} is not collection", field.getName(), this.dst.getName());
        } else if (value instanceof Map) {
          if(Map.class.isAssignableFrom(field.getType())){
            final Map map = field.getType().isInterface() ?
                new HashMap() : (Map) field.getType().newInstance();
            map.putAll((Map)value);
            field.setValue(dst,map);
          } else
            logger.warn("Field {} of {} is not map", field.getName(), this.dst.getName());
        } else if((field.getType().isPrimitive() ? ReflectAPI.getPrimitiveSuperClass(field.getType()) : field.getType()).isAssignableFrom(value.getClass()))
          field.setValue(dst, value);
        else
          logger.warn("Field \"{}\" of {} not suppoted conversion types: " + value.getClass(), field.getName(), this.dst.getName());
      }
    }
  }

}
