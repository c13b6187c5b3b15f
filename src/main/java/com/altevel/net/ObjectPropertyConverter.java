/*
 * Registry shared by ObjectPropertyWriter and ObjectPropertyReader: it maps each registered class
 * to a type name and back, and caches that class's fields. The writer tags objects as "obj/" plus
 * the name and walks the cached fields. The reader resolves the name back to a class and fills the
 * same fields.
 */
package com.altevel.net;

import com.altevel.utils.ClassField;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ObjectPropertyConverter {

    /**
     * Classes written as a lowercase tag plus a ".value" string instead of as field-by-field
     * objects.
     */
    public static final List<Class> primitives = new ArrayList<>();

    static {
        primitives.addAll(Arrays.asList(new Class[]{
            Integer.class, Long.class, Double.class, Float.class, String.class, Boolean.class, Byte.class, Character.class, Void.class
        }));
    }

    final Map<String, Class> name2class = new HashMap<>();

    final Map<Class, String> class2name = new HashMap<>();

    final Map<Class, ClassField[]> classFields = new HashMap<>();

    /**
     * Registering the same name or class again overwrites the earlier mapping.
     */
    public void addDefinition(String name, Class klaz) {
        name2class.put(name, klaz);
        class2name.put(klaz, name);
        classFields.put(klaz, ClassField.getClassFields(klaz));
    }

    public ObjectPropertyWriter getObjectWriter() {
        return new ObjectPropertyWriter(this, new Properties());
    }

    /**
     * Works on a clone, so later changes to the caller's properties do not affect the reader.
     */
    public ObjectPropertyReader getObjectReader(Properties properties) throws IOException {
        return new ObjectPropertyReader(this, (Properties) properties.clone());
    }
}
