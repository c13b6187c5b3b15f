/*
 * Placeholder set: getUnknownSet copies the elements and class name, and getObject instantiates
 * that class through its no-argument constructor and adds the elements back.
 */
package com.altevel.utils.serialize.java;

import java.util.HashSet;
import java.util.Set;

class UnknownSet extends HashSet implements Unknown {

    private String className;

    static UnknownSet getUnknownSet(Set set) {
        UnknownSet unk = new UnknownSet();
        // className is set after construction because no constructor takes it.
        unk.className = set.getClass().getName();
        unk.addAll(set);
        return unk;
    }

    static Set getObject(UnknownSet unk) throws Exception {
        Set set = (Set) Class.forName(unk.className).newInstance();
        set.addAll(unk);
        return set;
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Never equal to anything, itself included.
        return false;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String toString() {
        return '?' + super.toString();
    }
}
