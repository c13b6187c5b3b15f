/*
 * Flattens a Serial object into a map of field values and rebuilds it. serial reads every
 * collected field into an entry, and deserial creates the recorded class through its no-argument
 * constructor, then writes each entry back into the matching field. Both sides collect fields with
 * getClassFields, so the key scheme and the field filter must stay the same on both.
 */
package com.altevel.utils.serial;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class SerialData extends HashMap<String, Object> {

    final static long serialVersionUID = 4586852342531985633L;

    final private String className;

    SerialData(String className) {
        this.className = className;
    }

    /**
     * Collects fields that are not static, final or transient and not marked SerialTransient, from
     * klaz and from each superclass below Object, and makes them accessible.
     */
    static Set<Field> getClassFields(Class klaz) {
        Set<Field> set = new HashSet<Field>();
        Field[] fields = klaz.getDeclaredFields();

        for (Field field : fields) {
            if (field.getAnnotation(SerialTransient.class) == null) {
                if ((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC) {
                    if ((field.getModifiers() & Modifier.FINAL) != Modifier.FINAL) {
                        if ((field.getModifiers() & Modifier.TRANSIENT) != Modifier.TRANSIENT) {

                            if (!field.isAccessible())
                                field.setAccessible(true);

                            set.add(field);
                        }
                    }
                }
            }
        }
        klaz = klaz.getSuperclass();
        if (klaz != null && !klaz.equals(Object.class)) {
            set.addAll(getClassFields(klaz));
        }

        return set;
    }

    static SerialData serial(Serial object) {
        SerialData data = new SerialData(object.getClass().getName());
        Set<Field> fields = getClassFields(object.getClass());

        for (Field field : fields) {
            try {
                // Keys join Class.toString and the field name, e.g. "class com.x.A?count", so
                // same-named fields in a subclass and a superclass stay apart.
                data.put(field.getDeclaringClass() + "?" + field.getName(), field.get(object));

            } catch (Exception e) {
                System.out.println("Error:" + e);
            }
        }

        return data;
    }

    static Serial deserial(SerialData data) {
        Serial object;

        try {
            // A class that fails to load or instantiate yields null. A missing key sets null,
            // which fails for primitive fields, and that failure is printed.
            object = (Serial) Class.forName(data.className).newInstance();

        } catch (Exception e) {
            System.out.println(">error:" + e);
            return null;
        }

        Set<Field> fields = getClassFields(object.getClass());

        for (Field field : fields) {
            try {
                field.set(object, data.get(field.getDeclaringClass() + "?" + field.getName()));

            } catch (Exception e) {
                System.out.println("Error:" + e);
            }
        }
        return object;
    }
}
