/*
 * Placeholder map: getUnknownMap copies every entry and records the class name. getObject
 * instantiates that class with its no-argument constructor, which must yield a Map, and puts the
 * entries back.
 */
package com.altevel.utils.serialize.java;

import java.util.HashMap;
import java.util.Map;

class UnknownMap extends HashMap implements Unknown {

    final String className;

    static UnknownMap getUnknownMap(Map map) throws Exception {
        UnknownMap unk = new UnknownMap(map.getClass().getName());

        for (Object key : map.keySet()) {
            unk.put(key, map.get(key));
        }
        return unk;
    }

    static Map getObject(UnknownMap unk) throws Exception {
        Map map = (Map) Class.forName(unk.className).newInstance();

        for (Object key : unk.keySet()) {
            map.put(key, unk.get(key));
        }
        return map;
    }

    UnknownMap(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        // The '?' prefix shows that the printed map is a placeholder.
        return '?' + super.toString();
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Never equal to anything, itself included; hashCode depends only on the class name.
        return false;
    }

    @Override
    public String getClassName() {
        return className;
    }
}
