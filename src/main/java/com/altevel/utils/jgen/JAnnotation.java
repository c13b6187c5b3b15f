/*
 * Builds the source text of a Java annotation from a type and named element values, and reports
 * which class names that text needs imported. Values are stored as raw source snippets, so string
 * values must carry their own quotes, as the shared suppress-warnings instance does.
 */
package com.altevel.utils.jgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JAnnotation {

    public final static JAnnotation UNCHECKED = new JAnnotation(new JType(SuppressWarnings.class)).setValue("value", "\"unchecked\"");

    private final JType type;
    private final Map<String, String> values;

    public JAnnotation(Class type) {
        this(new JType(type));
    }

    public JAnnotation(JType type) {
        this.type = type;
        this.values = new HashMap<String, String>();
    }

    public JType getType() {
        return type;
    }

    public JAnnotation setValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return toString(new ArrayList<String>());
    }

    /**
     * Pairs come from a HashMap, so their order in the output follows hash order, not the order of
     * setValue calls. With no values the result is just "@" and the type name.
     */
    public String toString(Collection<String> imports) {
        StringBuilder str = new StringBuilder();
        str.append("@").append(type.toString(imports));
        if (!values.isEmpty()) {
            str.append("(");
            boolean first = true;
            for (String key : values.keySet()) {
                if (!first) {
                    str.append(", ");
                }
                str.append(key).append("=").append(values.get(key));
                first = false;
            }
            str.append(")");
        }
        return str.toString();
    }

    public Set<String> getUseList() {
        return type.getUseList();
    }
}
