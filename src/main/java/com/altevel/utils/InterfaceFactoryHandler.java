/*
 * Holds one process-wide InterfaceFactory, creating on first request a default one that maps
 * interface classes to implementation classes listed in every interface-factory.properties
 * resource the class loader finds. The default factory builds at most one object per requested
 * class and caches it, so later calls return that same object, and setInstance can put an object
 * into that cache directly. setInterfaceFactory swaps in another factory, and only a call made
 * before the first getInterfaceFactory keeps the default from being built. Key pairs a class with
 * an argument array as a value object.
 */
package com.altevel.utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InterfaceFactoryHandler {
    private static final Logger logger = LoggerFactory.getLogger(InterfaceFactoryHandler.class);
    private static InterfaceFactory interfaceFactory;

    public static InterfaceFactory getInterfaceFactory() {
        // The outer check skips the lock once a factory exists; the inner one stops two threads
        // that both saw null from each building a default.
        if (interfaceFactory == null) {
            synchronized (InterfaceFactoryHandler.class) {
                if (interfaceFactory == null) {
                    DefaultInterfaceFactory factory = new DefaultInterfaceFactory();
                    logger.debug("Created DefaultInterfaceFactory");
                    interfaceFactory = factory;
                }
            }
        }
        return interfaceFactory;
    }

    public static void setInterfaceFactory(InterfaceFactory interfaceFactory) {
        InterfaceFactoryHandler.interfaceFactory = interfaceFactory;
    }

    private static class DefaultInterfaceFactory implements InterfaceFactory {
        private final Map<Class, Class> classes = new HashMap<Class, Class>();
        /**
         * Interface to its created or injected object; it is consulted before classes, so an
         * injected object wins over the configured class.
         */
        private final Map<Class, Object> instances = new ConcurrentHashMap<Class, Object>();

        private DefaultInterfaceFactory() {
            try {
                // Every resource of this name on the class path is read, so several jars can each
                // contribute mappings; a key found in more than one file keeps the value from the
                // last file read.
                Enumeration<URL> en = getClass().getClassLoader().getResources("interface-factory.properties");
                while (en.hasMoreElements()) {
                    URL url = en.nextElement();
                    try {
                        Properties properties = new Properties();
                        InputStream in = url.openStream();
                        try {
                            properties.load(in);
                        } finally {
                            in.close();
                        }
                        for (String key : properties.stringPropertyNames()) {
                            try {
                                // Both names are resolved with the loader of this class; an
                                // unknown name skips only that one entry.
                                classes.put(Class.forName(key), Class.forName(properties.getProperty(key)));
                                logger.debug("Register: " + key + "->" + properties.getProperty(key));
                            } catch (ClassNotFoundException e) {
                                logger.warn("Error of load class " + key + " to DefaultInterfaceFactory:" + e);
                            }
                        }
                    } catch (Exception e) {
                        logger.warn("Error of initialization DefaultInterfaceFactory with url \"" + url + "\":" + e);
                    }
                }
            } catch (Exception e) {
                logger.warn("Error of initialization DefaultInterfaceFactory:" + e, e);
            }
        }

        public <X> X getInstance(Class<X> clazz, Object... arguments) throws Exception {
            X value = (X) instances.get(clazz);
            if (value == null) {
                Class<X> cls = classes.get(clazz);
                if (cls == null) throw new Exception("No definition for class " + clazz);
                // Arguments are rejected only when nothing is cached yet; a cached object is
                // returned whatever arguments are passed.
                if (arguments.length != 0)
                    throw new UnsupportedOperationException("getInstance with arguments not supported with DefaultInterfaceFactory");
                value = cls.newInstance();
                instances.put(clazz, value);
            }
            return value;
        }

        public <X, T extends X> void setInstance(Class<X> anInterface, T instance) {
            instances.put(anInterface, instance);
        }
    }

    public static class Key {
        private final Class clazz;
        private final Object[] arguments;

        public Key(Class clazz, Object[] arguments) {
            this.clazz = clazz;
            this.arguments = arguments;
        }

        /**
         * Only the class feeds the hash, so keys for one class with different arguments share a
         * hash and are told apart by equals, which compares the argument arrays element by
         * element.
         */
        public int hashCode() {
            return clazz.hashCode();
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Key key = (Key) o;
            if (clazz != null ? !clazz.equals(key.clazz) : key.clazz != null) return false;
            if (arguments.length != key.arguments.length) return false;
            if (!Arrays.equals(arguments, key.arguments)) return false;
            return true;
        }
    }
}
