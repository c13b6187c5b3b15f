/*
 * Placeholder list: getUnknownList copies a collection's elements and class name. getObject
 * instantiates that class through its no-argument constructor, which must yield a List, and adds
 * the elements back in iteration order.
 */
package com.altevel.utils.serialize.java;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class UnknownList extends ArrayList implements Unknown {

    final String className;

    static UnknownList getUnknownList(Collection list) throws Exception {
        UnknownList unk = new UnknownList(list.getClass().getName());
        unk.addAll(list);
        return unk;
    }

    static List getObject(UnknownList unk) throws Exception {
        List list = (List) Class.forName(unk.className).newInstance();
        list.addAll(unk);
        return list;
    }

    UnknownList(String className) {
        this.className = className;
    }

    @Override
    public String toString() {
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
