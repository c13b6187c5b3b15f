/*
 * Renders a field declaration from its name, type, modifiers, annotations and an optional
 * initializer, and lists the full class names the declaration needs imported. Visibility defaults
 * to private.
 */
package com.altevel.utils.jgen;

import com.altevel.utils.Utils;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class JField {

    protected final String name;
    protected final JType type;
    protected final List<JAnnotation> annotations;
    protected int modifiers;
    /**
     * Initializer expression, with ${key} placeholders resolved by JBody; null means no
     * initializer.
     */
    protected JBody body;

    public JField(String name, Class type) {
        this(name, new JType(type));
    }

    public JField(String name, JType type) {
        this.name = name;
        this.type = type;
        this.annotations = new ArrayList<JAnnotation>();
        this.modifiers = Modifier.PRIVATE;
    }

    public String getName() {
        return name;
    }

    public JType getType() {
        return type;
    }

    public int getModifiers() {
        return modifiers;
    }

    public JField setModifiers(int modifiers) {
        this.modifiers = modifiers;
        return this;
    }

    public JBody getBody() {
        return body;
    }

    public JField setBody(JBody body) {
        this.body = body;
        return this;
    }

    public JField setBody(String body) {
        return setBody(new JBody(body));
    }

    public JField addAnnotation(JAnnotation annotation) {
        annotations.add(annotation);
        return this;
    }

    @Override
    public String toString() {
        return toString(new ArrayList<String>());
    }

    /**
     * Annotations here are rendered without the import list, so their types stay fully qualified
     * unless in java.lang.
     */
    public String toString(Collection<String> imports) {
        StringBuilder str = new StringBuilder();
        for (JAnnotation annotation : annotations) {
            str.append(annotation).append("\n");
        }
        // PUBLIC is checked before PRIVATE, and anything with neither bit renders as protected, so
        // there is no package-private output. For example, setModifiers(Modifier.STATIC) yields
        // "protected static".
        if ((modifiers & Modifier.PUBLIC) == Modifier.PUBLIC) {
            str.append("public ");
        } else if ((modifiers & Modifier.PRIVATE) == Modifier.PRIVATE) {
            str.append("private ");
        } else {
            str.append("protected ");
        }
        if ((modifiers & Modifier.STATIC) == Modifier.STATIC) {
            str.append("static ");
        }
        if ((modifiers & Modifier.FINAL) == Modifier.FINAL) {
            str.append("final ");
        }
        str.append(type.toString(imports));

        str.append(" ").append(name);
        // The initializer is rendered against the same imports, and " = body" is added only when
        // Utils.empty does not report it empty.
        String body = this.body == null ? null : this.body.toString(imports);
        if (!Utils.empty(body)) {
            str.append(" = ");
            str.append(body);
        }
        str.append(";");
        return str.toString();
    }

    public Set<String> getUseList() {
        // JType.getUseList returns a fresh set, so adding to it here does not touch the type.
        Set<String> set = type.getUseList();
        for (JAnnotation annotation : annotations) {
            set.addAll(annotation.getUseList());
        }
        if (body != null) {
            set.addAll(body.getUseList());
        }
        return set;
    }
}
