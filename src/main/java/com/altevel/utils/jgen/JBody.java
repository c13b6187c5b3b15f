/*
 * Holds a code snippet with ${key} placeholders plus a map from each key to a type. Rendering
 * replaces each placeholder with that type's name, shortened against the class's imports, and the
 * use list feeds those types into import gathering.
 */
package com.altevel.utils.jgen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JBody {

    private final StringBuilder string;
    private final Map<String, JType> classes;

    public JBody() {
        this.string = new StringBuilder();
        this.classes = new HashMap<String, JType>();
    }

    public JBody(String value) {
        this();
        append(value);
    }

    public JBody append(String s) {
        string.append(s);
        return this;
    }

    public JBody append(Object obj) {
        string.append(obj);
        return this;

    }

    public JBody set(String key, JType type) {
        classes.put(key, type);
        return this;
    }

    public JBody set(String key, Class type) {
        return set(key, new JType(type));
    }

    @Override
    public String toString() {
        return toString(new ArrayList<String>());
    }

    /**
     * Each key is applied in turn with replaceAll. On a runtime failure the template, key, partial
     * result and replacement go to standard error before the exception is rethrown.
     */
    public String toString(Collection<String> imports) {
        String string = this.string.toString();
        for (String key : classes.keySet()) {
            try {
                string = replace(string, key, classes.get(key).toString(imports));
            } catch (RuntimeException e) {
                System.err.println("Error string: " + this.string + "\n\tError pattern:" + key + "\n\tCurrent value:" + string + "\n\tError:" + classes.get(key).toString(imports));
                throw e;
            }
        }
        return string;
    }

    private static String replace(String source, String key, String value) {
        // '$' is special in the replacement string, so it is escaped
        if (value.indexOf('$') > -1) {
            StringBuilder str = new StringBuilder();
            for (char c : value.toCharArray()) {
                if (c == '$') {
                    str.append('\\');
                }
                str.append(c);
            }
            value = str.toString();
        }
        // The key goes into the pattern unescaped, so regex metacharacters in a key act as regex.
        // Example: replace("(${return})", "return", "$Record") escapes the value to "\$Record" and
        // yields "($Record)".
        return source.replaceAll("\\$\\{" + key + "\\}", value);
    }

    /**
     * Unlike JType.getUseList, this adds each mapped type's full name as is: without its generics,
     * and without leaving out java.lang or dotless names.
     */
    public Set<String> getUseList() {
        Set<String> set = new HashSet<String>();
        for (JType type : classes.values()) {
            set.add(type.getName());
        }
        return set;
    }

    /**
     * Prints the sample template with its placeholder replaced by a value containing '$'.
     */
    public static void main(String[] args) throws Exception {
        String s = "return (${return})com.altevel.GXT.execute()";
        System.out.println(replace(s, "return", "$Record"));
    }
}
