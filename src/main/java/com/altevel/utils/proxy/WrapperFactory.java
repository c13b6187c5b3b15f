/*
 * Generates, at run time, classes that implement every interface of an object's class and forward
 * each call. A call goes to the wrapper when the wrapper class itself declares a public,
 * non-final, non-static method with the same name and parameter types, and to the object
 * otherwise. Generated classes are cached per pair of object class and wrapper class. Each
 * instance gets its object and wrapper fields filled by reflection right after creation.
 */
package com.altevel.utils.proxy;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

public class WrapperFactory
{
  /**
   * Suffix source for generated class names, starting from the clock value.
   */
  private static long counter = System.currentTimeMillis();

  /**
   * The cache is keyed by obj's runtime class and the wrapper's class, the types of the two
   * fields of the generated class.
   */
  private static final Map<List<Class>, Class> classes = new ConcurrentHashMap<List<Class>, Class>();

  public static <T, A extends T, B extends A> A getWrapper(B obj, Wrapper<T> wrapper) throws Exception {
    return getWrapper(obj, wrapper, Thread.currentThread().getContextClassLoader()) ;
  }

  @SuppressWarnings("unchecked")
  public static <T, A extends T, B extends A> A getWrapper(B obj, Wrapper<T> wrapper, ClassLoader loader) throws Exception {
    Class clazz = obj.getClass();
    // A List made by Arrays.asList compares by its elements, so an equal pair of classes finds the
    // same cached class.
    List<Class> key = Arrays.asList(clazz, wrapper.getClass());

    // The lock-free read serves the common cached case. The second check under the lock ensures
    // only one thread generates a class for a given pair.
    Class<A> klass = classes.get(key);
    if(klass==null) {
      synchronized (classes) {
        if( (klass=classes.get(key))==null) {
          klass = generate(clazz, wrapper, loader);
          classes.put(key, klass);
        }
      }
    }

    A object = klass.newInstance();
    // Both fields are public, so getField can find them and set can assign them. The instance
    // forwards nothing until they are set.
    klass.getField("object").set(object, obj);
    klass.getField("wrapper").set(object, wrapper);
    return object;
  }

  private synchronized static String getProxyName(Class klaz) {
    String name = klaz.getName() + "$proxy";
    try {
      while(true) {
        Class.forName(name+ ++counter);
      }
    } catch (ClassNotFoundException e) {
      return name+counter;
    }
  }

  @SuppressWarnings({"unchecked"})
  private static <T, X extends T> Class<X> generate(Class<X> clazz, Wrapper<T> wrapper, final ClassLoader loader) throws Exception {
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

    // The name is derived from the wrapper's class, so the new class is placed in the wrapper's
    // package.
    String className = getProxyName(wrapper.getClass());
    Class[] faces = getInterfacesOf(clazz);

    // A null superclass leaves the generated class extending Object.
    CtClass klass = pool.makeClass(className, null);
    for(Class face : faces) {
      klass.addInterface(pool.get(face.getName()));
    }

    CtField field = new CtField(pool.get(clazz.getName()), "object", klass);
    field.setModifiers(Modifier.PUBLIC);
    klass.addField(field);
    field = new CtField(pool.get(wrapper.getClass().getName()), "wrapper", klass);
    field.setModifiers(Modifier.PUBLIC);
    klass.addField(field);

    Set<Method> wraps = new HashSet<Method>();
    Method[] wrapMeths = wrapper.getClass().getMethods();
    for(Method method : wrapMeths) {
      // Only methods declared by the wrapper's own class qualify, so getObject, which Wrapper
      // declares, is never routed to the wrapper.
      if(method.getDeclaringClass()==wrapper.getClass() && (method.getModifiers() & Modifier.PUBLIC)==Modifier.PUBLIC && (method.getModifiers() & Modifier.FINAL)!=Modifier.FINAL && (method.getModifiers() & Modifier.STATIC)!=Modifier.STATIC)
        wraps.add(method);
    }

    Method[] alls = getMethodsOf(faces);
    // An interface method whose name and parameter types match a wrapper method is skipped here
    // and generated in the next loop. For example, if the wrapper declares close(), the generated
    // close() calls wrapper.close().
    for(Method method : alls) {
      boolean add = true;
      for(Method wrap : wraps) {
        if(method.getName().equals(wrap.getName()) && Arrays.equals(method.getParameterTypes(), wrap.getParameterTypes()))
          add = false;
      }
      if(add)
        klass.addMethod(CtMethod.make(getMethodSignature(method, "object"), klass));
    }

    // Wrapper methods are added even when no interface declares them.
    for(Method method : wraps) {
      klass.addMethod(CtMethod.make(getMethodSignature(method, "wrapper"), klass));
    }

    // Defined beside the wrapper, in its package and class loader (Java 9+ refuses any other).
    return (Class<X>)klass.toClass(wrapper.getClass());
  }

  /**
   * Builds one forwarding method in source form; canonical names give array types as "int[]". For
   * example, String get(int) throws IOException on "object" becomes "public java.lang.String
   * get(int a0) throws java.io.IOException{return object.get(a0);}".
   */
  private static String getMethodSignature(Method method, String object) throws Exception {
    StringBuilder str = new StringBuilder();
    str.append("public ").append(method.getReturnType().getCanonicalName()).append(" ").append(method.getName()).append("(");
    for(int i=0; i<method.getParameterTypes().length; i++) {
      if(i>0) str.append(", ");
      str.append(method.getParameterTypes()[i].getCanonicalName()).append(" a").append(i);
    }

    str.append(")");

    if(method.getExceptionTypes().length>0) {
      str.append(" throws ");
      for(int i=0; i<method.getExceptionTypes().length; i++) {
        if(i>0) str.append(", ");
        str.append(method.getExceptionTypes()[i].getCanonicalName());
      }
    }

    str.append("{");
    // A void method must not contain a return of the call's result, so "return " is added only for
    // non-void types.
    if(method.getReturnType()!=void.class)
      str.append("return ");

    str.append(object).append(".").append(method.getName()).append("(");

    for(int i=0; i<method.getParameterTypes().length; i++) {
      if(i>0) str.append(", ");
      str.append("a").append(i);
    }

    str.append(");");

    str.append("}");

    String signature = str.toString();
    // Every generated method's source is printed to standard output, prefixed with ">".
    System.out.println(">" + signature);

    return signature;
  }

  /**
   * Keeps the first method seen for each name and parameter list, so a method inherited from two
   * interfaces is generated only once. Static interface methods belong to no instance and are left
   * out.
   */
  private static Method[] getMethodsOf(Class[] classes) throws Exception {
    Set<Method> set = new HashSet<Method>();
    for(Class klaz : classes) {
      Method[] methods = klaz.getMethods();
      for(Method method : methods) {
        boolean add = true;
        for(Method m : set) {
          if(m.getName().equals(method.getName()) && Arrays.equals(m.getParameterTypes(), method.getParameterTypes()))
            add = false;
        }
        if(add && !Modifier.isStatic(method.getModifiers()))
          set.add(method);
      }
    }

    return set.toArray(new Method[set.size()]);
  }

  /**
   * Collects the most specific interfaces from the class and each of its superclasses. Suppose the
   * class implements List and its superclass implements Collection: when Collection is reached it
   * is skipped, because List extends it. In the reverse order, Collection would be removed when
   * List is added. The set therefore holds no interface that another member extends.
   */
  private static Class[] getInterfacesOf(Class clazz) throws Exception {
    Set<Class> set = new HashSet<Class>();
    // Each class contributes only its direct interfaces; their super-interfaces' methods come
    // later through getMethods.
    while(clazz!=Object.class) {
      Class[] faces = clazz.getInterfaces();
      for(Class face : faces) {

        boolean add = true;
        for(Class it : set) {
          if(face.isAssignableFrom(it))
            add = false;
        }

        if(add) {
          Iterator<Class> it = set.iterator();
          while(it.hasNext()) {
            Class c = it.next();
            if(c.isAssignableFrom(face))
              it.remove();
          }

          set.add(face);
        }

      }

      clazz = clazz.getSuperclass();
    }

    return set.toArray(new Class[set.size()]);
  }
}
