/*
 * Stands in for a DataMap whose class the stream does not write directly. getUnknownMap copies the
 * entries and records the class name, and getObject instantiates that class with its no-argument
 * constructor and copies the entries back.
 */
package com.altevel.utils.serialize.java;

import com.altevel.data.DataMap;
import com.altevel.utils.HashDataMap;

public class UnknownDataMap extends HashDataMap implements Unknown {

    final String className;

    static UnknownDataMap getUnknownMap(DataMap map) throws Exception {
        UnknownDataMap unk = new UnknownDataMap(map.getClass().getName());

        for (String key : map.keySet()) {
            unk.put(key, map.get(key));
        }
        return unk;
    }

    static DataMap getObject(UnknownDataMap unk) throws Exception {
        DataMap map = (DataMap) Class.forName(unk.className).newInstance();

        for (String key : unk.keySet()) {
            map.put(key, unk.get(key));
        }
        return map;
    }

    UnknownDataMap(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
        // The leading '?' marks a placeholder in printed output.
        return '?' + super.toString();
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Never equal to anything, itself included; hashCode uses only the class name.
        return false;
    }

    @Override
    public String getClassName() {
        return className;
    }
}
