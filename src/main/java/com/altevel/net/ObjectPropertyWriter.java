/*
 * Flattens a value into properties under a key. Each key gets a type tag, and its parts go under
 * the key plus a dot and a suffix, which ObjectPropertyReader reverses. Arrays, collections and
 * maps recurse per element. Objects of registered classes are tracked by identity: the first
 * occurrence is written field by field, and later occurrences become a "ref" to the first key.
 * This stops repeated output and infinite recursion on cycles.
 */
package com.altevel.net;

import com.altevel.utils.ClassField;
import com.altevel.utils.ReflectAPI;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.persistence.Transient;

public class ObjectPropertyWriter {

    private final ObjectPropertyConverter converter;
    private final Properties properties;
    /**
     * Parallel lists: the object at index i was first written under the key keys[i].
     */
    private final ArrayList<Object> objects = new ArrayList<>();
    private final ArrayList<String> keys = new ArrayList<>();

    ObjectPropertyWriter(ObjectPropertyConverter converter, Properties properties) {
        this.properties = properties;
        this.converter = converter;
    }

    /**
     * Compares by identity, not equals, so two equal but distinct objects are both written in
     * full.
     */
    private int indexOf(Object obj) {
        for (int i = 0; i < objects.size(); i++) {
            if (objects.get(i) == obj) {
                return i;
            }
        }
        return -1;
    }

    public void write(String key, Object object) throws Exception {
        if (object == null) {
            properties.setProperty(key, "null");
        } else {
            Class type = object.getClass();
            if (type.isPrimitive()) {
                type = ReflectAPI.getPrimitiveSuperClass(type);
            }
            // Checked first, so primitive arrays are handled here too; Array.get boxes their
            // elements, so an int[] of {1, 2} gives integer entries under key.0 and key.1.
            if (type.isArray()) {
                properties.setProperty(key, "array");
                properties.setProperty(key + ".count", Integer.toString(Array.getLength(object)));
                for (int i = 0; i < Array.getLength(object); i++) {
                    write(key + "." + i, Array.get(object, i));
                }
            } else if (ObjectPropertyConverter.primitives.contains(type)) {
                // Integer 10 is written as "integer" with value "10"; the reader capitalizes the
                // tag back to a class.
                properties.setProperty(key, type.getSimpleName().toLowerCase());
                properties.setProperty(key + ".value", object.toString());
            } else if (Collection.class.isAssignableFrom(type)) {
                properties.setProperty(key, "list");
                Collection collection = (Collection) object;
                properties.setProperty(key + ".count", Integer.toString(collection.size()));
                int i = 0;
                for (Object obj : collection) {
                    // Elements are numbered in iteration order, which a Set read back as a
                    // LinkedHashSet keeps.
                    write(key + "." + i++, obj);
                }
            } else if (Map.class.isAssignableFrom(type)) {
                properties.setProperty(key, "map");
                Map map = (Map) object;
                properties.setProperty(key + ".count", Integer.toString(map.size()));
                int i = 0;
                for (Object k : map.keySet()) {
                    // The index pairs each key with its value under key.i.key and key.i.value.
                    write(key + "." + i + ".key", k);
                    write(key + "." + i + ".value", map.get(k));
                    i++;
                }
            } else if (Throwable.class.isAssignableFrom(type)) {
                properties.setProperty(key, "error");
                String message = ((Throwable) object).getMessage();
                // A null message writes no ".message" entry.
                if (message != null) {
                    properties.setProperty(key + ".message", message);
                }
            } else {
                // Only objects reaching this branch are tracked; arrays, collections and maps are
                // written in full at each occurrence.
                int index = indexOf(object);
                if (index != -1) {
                    properties.setProperty(key, "ref");
                    properties.setProperty(key + ".ref", keys.get(index));
                } else {
                    // Recorded before the fields are written, so a field that leads back to this
                    // object becomes a ref instead of recursing.
                    objects.add(object);
                    keys.add(key);
                    String tip = converter.class2name.get(object.getClass());
                    if (tip == null) {
                        // Objects must belong to a class registered with addDefinition, looked up
                        // by exact runtime class.
                        throw new Exception("Can't find definition for class \"" + object.getClass().getName() + "\"");
                    }
                    properties.setProperty(key, "obj/" + tip);
                    ClassField[] fields = converter.classFields.get(object.getClass());
                    for (ClassField field : fields) {
                        if (field.getAnnotation(Transient.class) == null) {
                            write(key + "." + field.getName(), field.getValue(object));
                        }
                    }
                }
            }
        }
    }

    public Properties toProperties() {
        // Returns a copy, so later writes do not change it.
        return (Properties) properties.clone();
    }
}
