/*
 * Holds a PL/SQL package's name, functions and types as given to the constructor; the name may be
 * null. `getType` searches the types in order by exact name and returns null when nothing matches.
 */
package com.altevel.sql.oracle.schema;

import java.io.Serializable;

public class Package implements Serializable, Comparable<Package>{
    private final String name ;
    private final Function[] functions;
    private final Type[] types ;
    public Package(String name, Function[] functions, Type[] types) {
        this.name = name;
        this.functions = functions;
        this.types = types ;
    }
    public String getName() {
        return name;
    }
    public Function[] getFunctions() {
        return functions;
    }
    public Type[] getTypes() {
        return types;
    }
    public Type getType(String name){
        for(Type type : types){
            if(type.getName().equals(name))
                return type ;
        }
        return null ;
    }
    @Override
    public int compareTo(Package o) {
        // A null name sorts before any named package, and two null names compare equal; other
        // names compare as Strings.
        if (name == null || o.name == null)
            return name == null ? (o.name == null ? 0 : -1) : 1;
        return name.compareTo(o.name);
    }
}
