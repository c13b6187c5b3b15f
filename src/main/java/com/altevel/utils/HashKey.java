/*
 * Composite key for hash-based collections, made of any number of values and equal to another key
 * when both sequences match element by element, with null equal only to null.
 */
package com.altevel.utils;

import java.util.Arrays;

public final class HashKey {
    private final Object objects[];
    public HashKey(Object ... objects) {
        // The array is kept as given, so changing it after the key is stored in a map changes its
        // hash or equality.
        this.objects = objects;
    }
    @Override
    public int hashCode() {
        // Hashes only the first element: equal keys share a hash, and keys differing only later
        // land in one bucket and are told apart by equals.
        return objects.length == 0  ? 0 : objects[0] == null ? 0 : objects[0].hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(obj.getClass() != HashKey.class) return false;
        HashKey key = (HashKey)obj;
        if(key.objects.length == objects.length) {
            for(int i=0; i < objects.length; i++) {
                if(key.objects[i] == null) {
                    if(objects[i] != null) {
                        return false;
                    }
                } else {
                    if(objects[i] == null) return false;
                    if(objects[i].hashCode() != key.objects[i].hashCode()) return false;
                    if(!objects[i].equals(key.objects[i])) return false;
                }

            }
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "HashKey["+Arrays.toString(objects)+"]";
    }
}
