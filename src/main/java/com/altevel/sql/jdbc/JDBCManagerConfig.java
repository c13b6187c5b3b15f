/*
 * Stores data converters keyed by source and destination class, and finds them by subtype. A
 * converter registered for a source class applies to values of that class or any subclass. One
 * registered for a destination class serves requests for that class or its subclasses.
 * JDBCQuery.put uses these lookups to adapt values to declared parameter types.
 */
package com.altevel.sql.jdbc;

import com.altevel.utils.DataConvertor;

import java.util.HashMap;
import java.util.Map;

public class JDBCManagerConfig {

    private Map<ClassPair, DataConvertor> converters = new HashMap<ClassPair, DataConvertor>();

    public JDBCManagerConfig() {

    }

    public <S, D> void addConverter(Class<S> src, Class<D> dst, DataConvertor<S, D> converter) {
        converters.put(new ClassPair(src, dst), converter);
    }

    /**
     * Collects a dest-to-converter entry for each pair whose source accepts the given class; when
     * two matching pairs share a dest, whichever the map iterates last wins.
     */
    private Map<Class, DataConvertor> getConverters(Class source) {
        Map<Class, DataConvertor> map = new HashMap<Class, DataConvertor>();
        for (Map.Entry<ClassPair, DataConvertor> entry : converters.entrySet()) {
            if (entry.getKey().source.isAssignableFrom(source)) {
                map.put(entry.getKey().dest, entry.getValue());
            }
        }
        return map;
    }

    /**
     * Returns null when nothing matches, otherwise the first value a HashMap yields, so with
     * several destinations the pick follows hash order, not registration order.
     */
    public <S> DataConvertor<S, ?> getDataConverter(Class<? extends S> source) {
        Map<Class, DataConvertor> map = getConverters(source);
        if (map.isEmpty()) {
            return null;
        }
        return map.values().iterator().next();
    }

    /**
     * Example: a converter registered to Number serves a request for Integer, but one registered
     * to Integer does not serve a request for Number.
     */
    public <S, D> DataConvertor<S, D> getDataConverter(Class<? extends S> src, Class<? extends D> dst) {
        Map<Class, DataConvertor> map = getConverters(src);
        for (Class clazz : map.keySet()) {
            if (clazz.isAssignableFrom(dst)) {
                return map.get(clazz);
            }
        }
        return null;
    }

    private final class ClassPair {

        private final Class source;
        private final Class dest;

        private ClassPair(Class source, Class dest) {
            this.source = source;
            this.dest = dest;
        }

        @Override
        public int hashCode() {
            // Hashing on source alone stays consistent with equals, which compares both classes;
            // registering the same pair again replaces its converter.
            return source.hashCode();
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ClassPair classPair = (ClassPair) o;
            if (dest != null ? !dest.equals(classPair.dest) : classPair.dest != null) {
                return false;
            }
            if (source != null ? !source.equals(classPair.source) : classPair.source != null) {
                return false;
            }
            return true;
        }
    }

}
