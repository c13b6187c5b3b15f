/*
 * Models a method or constructor (return type, parameters, exceptions, annotations, modifiers, a
 * comment and a JBody), which is rendered as source and deduplicated by signature. A null name
 * marks a constructor, whose text uses the simple name of type, so type must then be the declaring
 * class. Equality and hashing use only the name and parameter types, and copy gives an independent
 * set of lists.
 */
package com.altevel.utils.jgen;

import com.altevel.utils.Utils;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JMethod implements Serializable, Cloneable {

    private final String name;
    private List<JAnnotation> annotations;
    private List<JAttribute> attributes;
    private Set<JType> exceptions;
    private JType type;
    private int modifiers;
    /**
     * Written verbatim above the declaration, so it must contain its own comment markers.
     */
    private String comment;
    private JBody body;

    public JMethod(String name) {
        this.name = name;
        this.annotations = new ArrayList<JAnnotation>();
        this.attributes = new ArrayList<JAttribute>();
        this.exceptions = new HashSet<JType>();
        // Visibility defaults to public. toString applies the same PUBLIC, PRIVATE, else protected
        // order as JField, so zero modifiers render as protected.
        this.modifiers = Modifier.PUBLIC;
    }

    public String getName() {
        return name;
    }

    public JType getType() {
        return type;
    }

    public JMethod setType(JType type) {
        this.type = type;
        return this;
    }

    public int getModifiers() {
        return modifiers;
    }

    public JMethod setModifiers(int modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    public JBody getBody() {
        return body;
    }

    public String getComment() {
        return comment;
    }

    public JMethod setComment(String comment) {
        this.comment = comment;
        return this;
    }

    public JMethod setBody(String body) {
        return setBody(new JBody(body));
    }

    public JMethod setBody(JBody body) {
        this.body = body;
        return this;
    }

    public JMethod add(JAttribute attribute) {
        this.attributes.add(attribute);
        return this;
    }

    public JMethod add(JAnnotation annotation) {
        annotations.add(annotation);
        return this;
    }

    public JMethod add(JType exception) {
        exceptions.add(exception);
        return this;
    }

    public List<JAttribute> getAttributes() {
        return attributes;
    }

    public List<JAnnotation> getAnnotations() {
        return annotations;
    }

    public Set<JType> getExceptions() {
        return exceptions;
    }

    @Override
    public String toString() {
        return toString(new ArrayList<String>());
    }

    public String toString(Collection<String> imports) {
        StringBuilder str = new StringBuilder();
        if (comment != null) {
            str.append(comment).append("\n");
        }
        for (JAnnotation annotation : annotations) {
            str.append(annotation.toString(imports)).append("\n");
        }

        if ((modifiers & Modifier.PUBLIC) == Modifier.PUBLIC) {
            str.append("public ");
        } else if ((modifiers & Modifier.PRIVATE) == Modifier.PRIVATE) {
            str.append("private ");
        } else {
            str.append("protected ");
        }
        if (name != null) {
            if ((modifiers & Modifier.STATIC) == Modifier.STATIC) {
                str.append("static ");
            }
            if ((modifiers & Modifier.FINAL) == Modifier.FINAL) {
                str.append("final ");
            }

            // A null return type renders as void.
            str.append(type == null ? "void" : type.toString(imports));

            str.append(" ").append(name).append("(");
        } else {
            // a method without a name is a constructor
            str.append(type.getSimpleName()).append("(");
        }
        for (int i = 0; i < attributes.size(); i++) {
            if (i > 0) {
                str.append(", ");
            }
            str.append(attributes.get(i).toString(imports));
        }
        str.append(")");
        // Exceptions are a HashSet of JType, so equal types collapse and the throws order follows
        // hash order.
        if (!exceptions.isEmpty()) {
            str.append(" throws ");
            boolean first = true;
            for (JType exception : exceptions) {
                if (!first) {
                    str.append(", ");
                }
                str.append(exception.toString(imports));
                first = false;
            }
        }
        String body = this.body == null ? null : this.body.toString(imports);
        // Without a body the declaration ends in ";", as for abstract or interface methods.
        // Otherwise the body is trimmed, carriage returns are removed, and each line is indented
        // with one tab between braces.
        if (!Utils.empty(body)) {
            str.append("{\n");
            String[] strings = body.trim().replaceAll("\\\r", "").split("\n");
            for (String string : strings) {
                str.append("\t").append(string).append("\n");
            }
            str.append("}");
        } else {
            str.append(";");
        }
        return str.toString();
    }

    /**
     * Exception types are not gathered, so a thrown type is shortened only if imported another way
     * or in java.lang.
     */
    public Set<String> getUseList() {
        Set<String> set = type == null ? new HashSet<String>() : type.getUseList();
        for (JAnnotation annotation : annotations) {
            set.addAll(annotation.getUseList());
        }
        for (JAttribute attribute : attributes) {
            set.addAll(attribute.getUseList());
        }
        if (body != null) {
            set.addAll(body.getUseList());
        }
        return set;
    }

    /**
     * Uses only the name, which equals also compares, so equal methods share a hash code.
     */
    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj.getClass() != JMethod.class) {
            return false;
        }
        JMethod method = (JMethod) obj;
        if (!name.equals(method.getName())) {
            return false;
        }
        if (attributes.size() != method.attributes.size()) {
            return false;
        }
        for (int i = 0; i < attributes.size(); i++) {
            JAttribute a1 = attributes.get(i);
            JAttribute a2 = method.attributes.get(i);
            if (a1.getType().getArray() != a2.getType().getArray() ||
                    !a1.getType().getName().equals(a2.getType().getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * The clone shares the name, type, comment and body but gets its own annotation, parameter and
     * exception collections. Adding to the copy therefore leaves the original unchanged, while the
     * elements themselves are shared.
     */
    public JMethod copy() {
        try {
            JMethod copy = (JMethod) super.clone();
            copy.annotations = new ArrayList<JAnnotation>(annotations);
            copy.attributes = new ArrayList<JAttribute>(attributes);
            copy.exceptions = new HashSet<JType>(exceptions);

            return copy;
        } catch (Exception e) {
            throw new RuntimeException("It's impossible");
        }
    }
}
