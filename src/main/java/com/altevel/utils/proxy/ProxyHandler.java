/*
 * Serves a dynamic bean proxy: BeanProxy calls set or return its map, Object methods act by
 * identity, getters convert the stored value, and setters store the argument.
 */
package com.altevel.utils.proxy;

import com.altevel.utils.ReflectAPI;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Basic interface proxied
 */
class ProxyHandler implements InvocationHandler
{
  private Map<String, Object> map;

  /**
   * Dispatches on the method's declaring class first, so getter and setter detection never sees
   * the BeanProxy or Object methods.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    if(proxy instanceof BeanProxy) {
      if(BeanProxy.class.equals(method.getDeclaringClass())) {
        if("initData".equals(method.getName())) {
          // The map is taken as given and not copied, so the caller and the proxy share one map.
          map = (Map<String, Object>)args[0];
          return null;
        }

        if("_data".equals(method.getName())) {
          return map;
        }

        throw new UnsupportedOperationException();
      } else if(Object.class.equals(method.getDeclaringClass())) {
        // equals, hashCode and toString of a plain object, by identity
        if("equals".equals(method.getName())) return proxy == args[0];
        if("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
        return proxy.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
      } else if(ReflectAPI.isGetter(method)) {
        // An absent key reaches ReflectAPI.valueOf as null, together with the return type.
        return ReflectAPI.valueOf(map.get(ReflectAPI.getPropertyOfMethod(method)), method.getReturnType());
      } else if (ReflectAPI.isSetter(method)) {
        // The argument is stored without conversion. A setter with a non-void return type returns
        // the proxy itself, for chained calls.
        map.put(ReflectAPI.getPropertyOfMethod(method), args[0]);
        if(void.class.equals(method.getReturnType()))
          return null;
        else
          return proxy;
      } else {
        throw new UnsupportedOperationException(method.toString());
      }
    } else
      throw new UnsupportedOperationException();
  }
}
