/*
 * Builds bean objects whose properties are kept in a caller-supplied map instead of fields. If
 * generation is off and the type is an interface, getBeanProxy returns a JDK dynamic proxy backed
 * by ProxyHandler. Otherwise it uses Javassist to compile a class that extends or implements the
 * type, caches that class per type in the shared classes map, and instantiates it. Each generated
 * getter reads the map entry named after its property, and each setter writes that entry. initData
 * must supply the map before any accessor is called, or the accessor finds no map.
 */
package com.altevel.utils.proxy;

import com.altevel.utils.ReflectAPI;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanProxyHandler
{
  /**
   * When set, the Java source of every generated getter and setter is printed to standard output.
   */
  public static boolean debug = false;

  /**
   * Suffix source for generated class names, starting from the clock value and advanced only
   * inside the synchronized getProxyName.
   */
  private static long counter = System.currentTimeMillis();

  /**
   * Caches the generated class for each requested type, so each type is compiled at most once; it
   * is guarded by its own lock because it is a plain HashMap.
   */
  private static final Map<Class, Class>       classes = new HashMap<Class, Class>();
  private static       Logger                  logger = LoggerFactory.getLogger(BeanProxyHandler.class);

  @SuppressWarnings({"unchecked"})
  public static <T> T getBeanProxy(Class<T> face, Map<String, Object> data) {
    return getBeanProxy(Thread.currentThread().getContextClassLoader(), face, data);
  }

  @SuppressWarnings({"unchecked"})
  public static <T> T getBeanProxy(Class<T> face, Map<String, Object> data, boolean generate) {
    return getBeanProxy(Thread.currentThread().getContextClassLoader(), face, data, generate);
  }

  @SuppressWarnings({"unchecked"})
  public static <T> T getBeanProxy(ClassLoader loader, Class<T> face, Map<String, Object> data) {
    return getBeanProxy(loader, face, data, true);
  }

  @SuppressWarnings({"unchecked"})
  public static <T> T getBeanProxy(ClassLoader loader, Class<T> face, Map<String, Object> data, boolean generate) {
    // A JDK proxy can implement only interfaces, so a concrete class falls through to generation
    // even when generate is false.
    if(!generate && face.isInterface()) {
      // Each proxy gets its own ProxyHandler, because the handler holds that proxy's map.
      Object proxy = Proxy.newProxyInstance(loader, new Class[]{face, BeanProxy.class}, new ProxyHandler());
      ((BeanProxy)proxy).initData(data);
      return (T)proxy;
    } else {
      T obj;

      // Locking on face means only one thread generates a class for a given type. The separate
      // lock on classes protects the map from threads working on other types at the same time.
      synchronized (face) {
        Class klaz;
        synchronized (classes) {
          klaz = classes.get(face);
        }

        if(klaz == null) {
          klaz = generate(loader, face);
          synchronized (classes) {
            classes.put(face, klaz);
          }
        }

        try {
          // Needs a no-argument constructor on the generated class. Errors from construction or
          // initData surface as an unchecked exception naming the class.
          obj = (T)klaz.newInstance();
          ((BeanProxy)obj).initData(data);
        } catch (Exception e) {
          throw new RuntimeException("Error instantiating class "+klaz.getName());
        }
      }

      return obj;
    }
  }

  /**
   * Returns the first "<type name>$proxy<n>" that Class.forName cannot load, e.g.
   * "com.x.Foo$proxy1700000000001", stepping past names already taken.
   */
  private synchronized static String getProxyName(Class klaz) {
    String name = klaz.getName() + "$proxy";
    try {
      while(true) {
        // The counter is incremented before each lookup, so it ends up holding the returned
        // suffix; every taken name consumes one number.
        Class.forName(name+ ++counter);
      }
    } catch (ClassNotFoundException e) {
      return name+counter;
    }
  }

  @SuppressWarnings({"unchecked"})
  private static <T, X extends T> Class<X> generate(final ClassLoader loader, Class<T> face) {
    try {
      // The default pool is shared across calls. Appending a ClassPath lets it read class files
      // through the given loader, for example "com.x.Foo" is read from "com/x/Foo.class".
      ClassPool pool = ClassPool.getDefault();
      pool.appendClassPath(new ClassPath()
      {
        public InputStream openClassfile(String s) throws NotFoundException {
          return loader.getResourceAsStream(s.replaceAll("\\.", "\\/") + ".class");
        }

        public URL find(String s) {
          return loader.getResource(s.replaceAll("\\.", "\\/") + ".class");
        }

        public void close() {}
      });

      String className = getProxyName(face);

      CtClass klazz;

      // A concrete type becomes the superclass; an interface is implemented by a new class that
      // extends Object.
      if(!face.isInterface()) {
        klazz = pool.makeClass(className, pool.get(face.getName()));
      } else {
        klazz = pool.makeClass(className);
        klazz.addInterface(pool.get(face.getName()));
      }

      // Only the new class's direct interfaces are checked, which prevents adding BeanProxy twice
      // when the face is BeanProxy itself.
      if(!Arrays.asList(klazz.getInterfaces()).contains(pool.get(BeanProxy.class.getName()))) {
        klazz.addInterface(pool.get(BeanProxy.class.getName()));
      }

      // The map behind every generated accessor; initData stores it and _data returns it.
      CtField field = new CtField(pool.get("java.util.Map"), "data", klazz);
      klazz.addField(field);
      klazz.addMethod(CtMethod.make("public void initData(java.util.Map map){this.data = map;}", klazz));
      klazz.addMethod(CtMethod.make("public java.util.Map _data(){return this.data;}", klazz));

      // getMethods also returns public inherited methods. Non-abstract accessors are skipped, so
      // their existing implementation is kept.
      for (Method method : face.getMethods()) {
        if (ReflectAPI.isGetter(method)) {
          if(!Modifier.isAbstract(method.getModifiers())) {
            logger.warn("Supports only abstract getter and setter methods: method '"+method.getName()+"' ignored");
            continue;
          }
          StringBuilder body = new StringBuilder();
          Class result = method.getReturnType();
          // Class.getName gives a binary name such as "[[I" for an array, which the source
          // compiler cannot read. The loop builds the source form instead: int[][] becomes "int"
          // followed by "[][]".
          if(result.isArray()) {
            String res = "[]";
            result = result.getComponentType();
            while(result.isArray()) {
              res += "[]";
              result = result.getComponentType();
            }
            res = result.getName() + res;
            body.append("public ").append(res).append(" ").append(method.getName()).append("(").append("){\n");
            // Javassist's $r casts the stored value to the method's return type.
            body.append("\treturn ($r)data.get(\"").append(ReflectAPI.getPropertyOfMethod(method)).append("\");\n");
            body.append("}\n");
          } else {
            if(result.isPrimitive())
              result = ReflectAPI.getPrimitiveSuperClass(result);

            // The declared return type is used here rather than result, so a primitive return
            // stays primitive in the signature.
            body.append("public ").append(method.getReturnType().getName()).append(" ").append(method.getName()).append("(").append("){\n");
            // Any stored Number is read through the accessor named from the boxed return type, so
            // a Long stored under the key can still satisfy an int getter. A Number type without a
            // primitive, such as BigDecimal, is cast like any other type.
            if(Number.class.isAssignableFrom(result) && ReflectAPI.getPrimitiveOfClass(result) != null) {
              // A missing key yields 0 for a primitive getter and null for a boxed one, so int
              // getAge() with no "age" entry returns 0.
              body.append("\tNumber obj = (Number)data.get(\"").append(ReflectAPI.getPropertyOfMethod(method)).append("\");\n");
              if(method.getReturnType().isPrimitive())
                body.append("\tif(obj==null) return ($r)0;\n");
              else
                body.append("\tif(obj==null) return null;\n");
              if(method.getReturnType().isPrimitive())
                body.append("\treturn obj.").append(ReflectAPI.getPrimitiveOfClass(result)).append("Value();\n");
              else
                body.append("\treturn new ").append(result.getName()).append("(obj.").append(ReflectAPI.getPrimitiveOfClass(result)).append("Value());\n");
            } else if(Character.class.equals(result)) {
              // A stored Character is returned as is. A value of any other type fails the cast
              // when the getter is called.
              body.append("\tCharacter obj = (Character)data.get(\"").append(ReflectAPI.getPropertyOfMethod(method)).append("\");\n");
              if(method.getReturnType().isPrimitive())
                body.append("\tif(obj==null) return (char)0;\n");
              else
                body.append("\tif(obj==null) return null;\n");
              body.append("\treturn ($r)obj;\n");
            } else if(Boolean.class.equals(result)) {
              body.append("\tBoolean obj = (Boolean)data.get(\"").append(ReflectAPI.getPropertyOfMethod(method)).append("\");\n");
              if(method.getReturnType().isPrimitive())
                body.append("\tif(obj==null) return false;\n");
              else
                body.append("\tif(obj==null) return null;\n");
              body.append("\treturn ($r)obj;\n");
            } else {
              // Any other type is only cast, so a stored value of the wrong type throws
              // ClassCastException at call time.
              body.append("\treturn ($r)data.get(\"").append(ReflectAPI.getPropertyOfMethod(method)).append("\");\n");
            }

            body.append("}\n");
          }

          if(debug) System.out.println(body);
          klazz.addMethod(CtMethod.make(body.toString(), klazz));
        } else if (ReflectAPI.isSetter(method)) {
          if(!Modifier.isAbstract(method.getModifiers())) {
            logger.warn("Supports only abstract getter and setter methods: method '"+method.getName()+"' ignored");
            continue;
          }
          StringBuilder body = new StringBuilder();

          String name = "";
          Class cls;
          // Builds the parameter's source type name with the same array unrolling that the getters
          // use.
          for(cls = method.getParameterTypes()[0]; cls.isArray();) {
            name += "[]";
            cls = cls.getComponentType();
          }
          name = cls.getName() + name;
          body.append("public ").append(method.getReturnType().getName()).append(" ").append(method.getName()).append("(").append(name).append(" value){\n");
          Class result = method.getParameterTypes()[0];
          body.append("\tthis.data.put(\"").append(ReflectAPI.getPropertyOfMethod(method)).append("\", ");
          // The Javassist compiler does not autobox, so a primitive argument is wrapped explicitly
          // before it is put in the map.
          if(result.isPrimitive()) {
            body.append("new ").append(ReflectAPI.getPrimitiveSuperClass(result).getName()).append("(value)");
          } else {
            body.append("value");
          }
          body.append(");\n");
          // A setter with a non-void return type returns the bean itself, so the declared type
          // must accept the generated class.
          if(!void.class.equals(method.getReturnType()))
            body.append("\treturn this;\n");

          body.append("}\n");

          if(debug) System.out.println(body);
          klazz.addMethod(CtMethod.make(body.toString(), klazz));
        }
      }

      // The class is defined beside face, in its package and class loader (Java 9+ refuses any
      // other loader), so its name must not already exist there.
      return (Class<X>)klazz.toClass(face);
    } catch (Exception e) {
      // Any Javassist or reflection failure during generation surfaces as one unchecked exception
      // that keeps its cause.
      throw new RuntimeException("Proxy generation error", e);
    }
  }
}
