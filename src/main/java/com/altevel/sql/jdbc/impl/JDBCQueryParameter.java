/*
 * Describes one named parameter: its bare name, the Java class declared in brackets, and the set
 * of placeholder positions where it occurs.
 */
package com.altevel.sql.jdbc.impl;

import com.altevel.sql.oracle.OraArray;
import com.altevel.sql.oracle.OraStruct;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class JDBCQueryParameter {

    private final String name;
    private final Class type;
    private final Set<Integer> indexes = new HashSet();

    /**
     * The bracket suffix picks the type, case-insensitively: s for String, n for Number, d for
     * Date, os for OraStruct and oa for OraArray. Any other suffix is loaded with Class.forName,
     * and a failed load throws. Example: code[s] gives name code and type String. Without brackets
     * the type is Void, which JDBCQuery treats as accepting any class.
     */
    public JDBCQueryParameter(String name) {
        if (name.indexOf('[') > -1) {
            this.name = name.substring(0, name.indexOf('['));
            String type = name.substring(name.indexOf('[') + 1, name.indexOf(']'));
            if ("S".equalsIgnoreCase(type)) {
                this.type = String.class;
            } else if ("N".equalsIgnoreCase(type)) {
                this.type = Number.class;
            } else if ("D".equalsIgnoreCase(type)) {
                this.type = Date.class;
            } else if ("OS".equalsIgnoreCase(type)) {
                this.type = OraStruct.class;
            } else if ("OA".equalsIgnoreCase(type)) {
                this.type = OraArray.class;
            } else {
                try {
                    this.type = Class.forName(type);
                } catch (Exception e) {
                    throw new RuntimeException("Error of type definition:" + type);
                }
            }
        } else {
            this.name = name;
            this.type = Void.class;
        }
    }

    public void addIndex(int index) {
        indexes.add(index);
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public Set<Integer> getIndexes() {
        return indexes;
    }

    public String toString() {
        return "{" + name + ":" + type.getSimpleName() + ":" + indexes + "}";
    }

    /**
     * Strips the bracket suffix so typed and untyped uses of one name share a parameter entry.
     */
    public static String getParameterName(String name) {
        if (name.indexOf('[') > -1) {
            return name.substring(0, name.indexOf('['));
        } else {
            return name;
        }
    }
}
