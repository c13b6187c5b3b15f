/*
 * Rebuilds values from the flat properties produced by ObjectPropertyWriter. Each key holds a type
 * tag, and its parts sit under the key plus a dot and a suffix such as ".count", ".value" or an
 * index. Objects of registered classes are cached by key, so one reader returns the same instance
 * for repeated reads of that key. A "ref" entry redirects to the key where the object was first
 * written, which restores shared references and cycles.
 */
package com.altevel.net;

import com.altevel.utils.ClassField;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.persistence.Transient;

public class ObjectPropertyReader {

    private final ObjectPropertyConverter converter;
    private final Properties properties;
    /**
     * Key-to-instance cache for objects of registered classes.
     */
    private final HashMap<String, Object> ref = new HashMap<>();

    ObjectPropertyReader(ObjectPropertyConverter converter, Properties properties) {
        this.converter = converter;
        this.properties = properties;
    }

    /**
     * Without a type hint, arrays come back as Object[] and lists as ArrayList.
     */
    public Object read(String key) throws Exception {
        return read(key, null);
    }

    @SuppressWarnings("unchecked")
    public Object read(String key, Class dataType) throws Exception {
        String type = properties.getProperty(key);
        // A missing key reads as null, as does an explicit "null" tag.
        if (type == null || "null".equals(type)) {
            return null;
        } else if ("array".equals(type)) {
            ArrayList<Object> list = new ArrayList<>();
            // The ".count" entry gives the element count; elements sit under key.0 to
            // key.(count-1).
            for (int i = 0; i < Integer.parseInt(properties.getProperty(key + ".count")); i++) {
                list.add(read(key + "." + i, dataType != null && dataType.isArray() ? dataType.getComponentType() : null));
            }
            // Elements are read with the component type, so a typed array is only built when the
            // caller passes an array class. Otherwise the result is an Object[].
            if (dataType != null && dataType.isArray()) {
                Object array = Array.newInstance(dataType.getComponentType(), list.size());
                for (int i = 0; i < list.size(); i++) {
                    Array.set(array, i, list.get(i));
                }
                return array;
            } else {
                return list.toArray();
            }
        } else if ("list".equals(type)) {
            // A field declared as a Set gets a set, in the order written.
            Collection<Object> list = dataType != null && Set.class.isAssignableFrom(dataType) ? new LinkedHashSet<>() : new ArrayList<>();
            for (int i = 0; i < Integer.parseInt(properties.getProperty(key + ".count")); i++) {
                list.add(read(key + "." + i, null));
            }
            return list;
        } else if ("map".equals(type)) {
            HashMap<Object, Object> map = new HashMap<>();
            for (int i = 0; i < Integer.parseInt(properties.getProperty(key + ".count")); i++) {
                // Each entry is a pair under key.i.key and key.i.value; a HashMap does not keep
                // the written order.
                map.put(read(key + "." + i + ".key", null), read(key + "." + i + ".value", null));
            }
            return map;
        } else if ("error".equals(type)) {
            // Only the message comes back, in the declared Throwable type or a plain Throwable.
            return dataType != null && Throwable.class.isAssignableFrom(dataType)
                    ? dataType.getConstructor(String.class).newInstance(properties.getProperty(key + ".message"))
                    : new Throwable(properties.getProperty(key + ".message"));
        } else if ("ref".equals(type)) {
            // Reads the key where the object was first written, which the ref cache turns into the
            // same instance.
            return read(properties.getProperty(key + ".ref"), null);
        } else if (type.indexOf("obj") == 0) {
            Object obj = ref.get(key);
            if (obj == null) {
                String tip = type.substring(4);
                Class klaz = converter.name2class.get(tip);
                if (klaz == null) {
                    throw new Exception("Can't find definition for type name \"" + tip + "\"");
                }
                // Needs a no-argument constructor the reader can call.
                obj = klaz.newInstance();
                // Cached before its fields are read, so a field that refers back to this object
                // resolves to this partly built instance instead of recursing.
                ref.put(key, obj);
                ClassField[] fields = converter.classFields.get(klaz);
                for (ClassField field : fields) {
                    // Fields marked @Transient are skipped and keep whatever the constructor set.
                    if (field.getAnnotation(Transient.class) == null) {
                        field.setValue(obj, read(key + "." + field.getName(), field.getType()));
                    }
                }
            }
            return obj;
        } else {
            // Scalar tags are lowercase simple names, so capitalizing the first letter gives the
            // class: "integer" becomes java.lang.Integer, and the value "10" is parsed by its
            // String constructor.
            Class klaz = Class.forName("java.lang." + type.substring(0, 1).toUpperCase() + type.substring(1));
            String value = properties.getProperty(key + ".value");
            // Character has no String constructor, so its first character is taken.
            return klaz == Character.class ? (Object) value.charAt(0) : klaz.getConstructor(String.class).newInstance(value);
        }
    }
}
