/*
 * Builds dynamic proxies that forward each interface call to a same-named public method on a given
 * object, matched by exact parameter types. getWrapper falls back to a second object that
 * implements the interface when no such method exists, while getProxy throws
 * UnsupportedOperationException instead. Both handlers unwrap InvocationTargetException so callers
 * see the target's own exception.
 */
package com.altevel.utils.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Reflection {

    /**
     * Calls to Object methods such as toString also reach this handler, and getMethod finds those
     * on every class, so they always go to proxy and never to realization.
     */
    public static <X, T extends X> T getWrapper(final Object proxy, final Class<T> clazz, final X realization) throws Exception {
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class[]{clazz}, new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                try {
                    try {
                        Method invoke = proxy.getClass().getMethod(method.getName(), method.getParameterTypes());
                        return invoke.invoke(proxy, args);
                    } catch (NoSuchMethodException e) {
                        return method.invoke(realization, args);
                    }
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        });
    }

    public static <T> T getProxy(final Object proxy, Class<T> clazz, Class... classes) throws Exception {
        // A set is used because Proxy.newProxyInstance rejects a repeated interface, so passing
        // clazz again inside classes is harmless.
        Set<Class> set = new HashSet<Class>();
        set.add(clazz);
        set.addAll(Arrays.asList(classes));
        return (T) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), set.toArray(new Class[set.size()]), new InvocationHandler() {
            @Override
            public Object invoke(Object self, Method method, Object[] args) throws Throwable {
                try {
                    try {
                        return proxy.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(proxy, args);
                    } catch (NoSuchMethodException e) {
                        throw new UnsupportedOperationException(method.toString());
                    }
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
            }
        });
    }
}
