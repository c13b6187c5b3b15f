/*
 * Builds the reflective description of one class: its remote name, taken from an @XMLObject
 * annotation's value or else the fully qualified class name, and the instance properties found by
 * ReflectField.scan. Static members and properties whose field or getter carries @XmlTransient are
 * dropped. getDeclaringClass then gathers every type those properties can hold, so the schema can
 * create entries for them.
 */
package com.altevel.xmlservice.model;

import com.altevel.xmlservice.XMLField;
import com.altevel.xmlservice.XMLObject;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlTransient;

public class ObjectModel {

    private final Class clazz;
    private final String remote;
    private final FieldModel[] fields;

    public <T> ObjectModel(Class<T> klaz) throws Exception {
        this.clazz = klaz;
        XMLObject annotation = klaz.getAnnotation(XMLObject.class);
        if (annotation == null) {
            this.remote = clazz.getName();
        } else {
            this.remote = annotation.value();
        }
        ReflectField[] fields = ReflectField.scan(klaz);
        List<FieldModel> list = new ArrayList<FieldModel>();
        for (ReflectField field : fields) {
            // Modifiers come from the backing field when one exists, otherwise from the getter, so
            // a static getter-only property is excluded too.
            if ((field.getModifiers() & Modifier.STATIC) != Modifier.STATIC 
                    && field.getAnnotation(XmlTransient.class) == null) {
                list.add(new FieldModel(field));
            }
        }
        this.fields = list.toArray(new FieldModel[list.size()]);
    }

    public Class getLocalClass() {
        return this.clazz;
    }

    public String getRemoteClass() {
        return this.remote;
    }
   
    public Class[] getDeclaringClass() {
        // A set, so a type shared by several fields or listed again as a subtype appears once; the
        // array order is unspecified.
        Set<Class> set = new HashSet<Class>();
        for (FieldModel field : this.fields) {
            set.add(field.getType());
            XMLField annot = field.field.getAnnotation(XMLField.class);
            if (annot != null) {
                set.addAll(Arrays.asList(annot.subtypes()));
            }
        }
        return set.toArray(new Class[set.size()]);
    }

    public FieldModel[] getFields() {
        return this.fields;
    }

}
