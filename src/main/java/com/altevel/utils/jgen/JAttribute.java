/*
 * Represents a method parameter. It reuses the field's name, type and modifiers but renders as
 * "final Type name" or "Type name", the form used inside a method's parentheses.
 */
package com.altevel.utils.jgen;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;

public class JAttribute extends JField {

    public JAttribute(String name, JType type) {
        super(name, type);
    }

    @Override
    public JAttribute addAnnotation(JAnnotation annotation) {
        super.addAnnotation(annotation);
        return this;
    }

    @Override
    public JAttribute setModifiers(int modifiers) {
        super.setModifiers(modifiers);
        return this;
    }

    @Override
    public String toString() {
        return toString(new ArrayList<String>());
    }

    /**
     * Only the FINAL bit is read. Visibility, static and annotations are not written, though
     * annotations still count in the inherited use list.
     */
    @Override
    public String toString(Collection<String> imports) {
        StringBuilder str = new StringBuilder();
        if ((getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
            str.append("final ");
        }
        str.append(type.toString(imports)).append(" ").append(name);
        return str.toString();
    }
}
