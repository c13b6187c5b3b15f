/*
 * Describes a type reference by fully qualified name, array depth and generic arguments, and
 * renders it as source text shortened against an import list. Its use list tells JClass which
 * names to import. Any name without a dot, primitive or not, is treated as primitive: it has no
 * package, is never imported and is always written as given.
 */
package com.altevel.utils.jgen;

import com.altevel.utils.ReflectAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JType {

    private final String name;
    /**
     * Number of [] pairs appended; 0 for a non-array.
     */
    private int array;
    public final List<JType> generics;

    public JType(String name) {
        this.name = name;
        this.generics = new ArrayList<JType>();
    }

    public JType(Class clazz) {
        this(clazz.getName());
    }

    /**
     * A null argument becomes java.lang.Void. Any failure while converting a dotless name is
     * rethrown as a RuntimeException naming the type.
     */
    public JType addGenerics(JType... generics) {
        for (JType type : generics) {
            if (type == null) {
                type = new JType(Void.class);
            }
            // primitives are replaced by their wrapper classes
            if (type.isPrimitive()) {
                try {
                    type = new JType(ReflectAPI.getPrimitiveSuperClass(ReflectAPI.getPrimitiveClassForName(type.getName())));
                } catch (Exception e) {
                    throw new RuntimeException("Error of conversion type:" + type);
                }
            }
            this.generics.add(type);
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public boolean isPrimitive() {
        return name.indexOf(".") == -1;
    }

    public String getPackageName() {
        if (isPrimitive()) {
            return null;
        }
        return name.substring(0, name.lastIndexOf('.'));
    }

    public String getSimpleName() {
        return isPrimitive() ? name : name.substring(name.lastIndexOf('.') + 1);
    }

    public int getArray() {
        return array;
    }

    public JType setArray(int array) {
        this.array = array;

        return this;
    }

    public JType[] getGenerics() {
        return generics.toArray(new JType[generics.size()]);
    }

    /**
     * Name, array depth and generic arguments all take part, in list order, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JType jType = (JType) o;

        if (array != jType.array) return false;
        if (generics != null ? !generics.equals(jType.generics) : jType.generics != null) return false;
        if (name != null ? !name.equals(jType.name) : jType.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + array;
        result = 31 * result + (generics != null ? generics.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return toString(new ArrayList<String>());
    }

    /**
     * The simple name is used when the exact name is imported, its package is imported by
     * wildcard, or it is in java.lang; otherwise the full name is used. Generics render
     * recursively, then one "[]" per dimension: java.util.List with generic java.lang.String,
     * array 1 and imports holding java.util.List gives "List<String>[]".
     */
    public String toString(Collection<String> imports) {
        StringBuilder str = new StringBuilder();
        String name;
        if (isPrimitive()) {
            name = getName();
        } else if (imports.contains(getName())) {
            name = getSimpleName();
        } else if (imports.contains(getPackageName() + ".*")) {
            name = getSimpleName();
        } else if ("java.lang".equals(getPackageName())) {
            name = getSimpleName();
        } else {
            name = getName();
        }
        str.append(name);

        if (generics.size() > 0) {
            str.append("<");
            for (int i = 0; i < generics.size(); i++) {
                if (i > 0) {
                    str.append(", ");
                }
                str.append(generics.get(i).toString(imports));
            }
            str.append(">");
        }
        for (int i = 0; i < array; i++) {
            str.append("[]");
        }

        return str.toString();
    }

    /**
     * Recurses into generics, so java.util.Map<java.util.Date, java.lang.String> yields
     * {java.util.Map, java.util.Date}. Only the exact package java.lang is left out, so
     * java.lang.reflect types are included.
     */
    public Set<String> getUseList() {
        Set<String> set = new HashSet<String>();
        if (!isPrimitive() && !"java.lang".equals(getPackageName())) {
            set.add(getName());
        }
        for (JType generic : generics) {
            set.addAll(generic.getUseList());
        }
        return set;
    }

}
