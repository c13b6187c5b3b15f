/*
 * Collects the properties of a class by merging fields with getter/setter pairs, found on the
 * class and on each superclass short of Object, into one map keyed by property name. A name may be
 * backed by a field, by a getter and setter, or by both. The first field and the first getter seen
 * for a name are kept, while annotations from every source accumulate. Reads and writes then
 * choose between field and accessors by which exists and which is already accessible.
 */
package com.altevel.xmlservice.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ReflectField {

    private final String name;
    private final Set<Annotation> annotations;
    private Field field;
    private Method getter, setter;

    /**
     * Only the first Field seen for a name is kept; annotations from every Field of that name are
     * merged.
     */
    private static void field(Field field, Map<String, ReflectField> set) throws Exception{
        ReflectField rfield = set.get(field.getName());
        if(rfield == null){
            rfield = new ReflectField(field.getName());
            set.put(field.getName(),rfield);
        }
        if(rfield.field == null){
            rfield.field = field;
        }
        rfield.annotations.addAll(Arrays.asList(field.getAnnotations()));
    }
   
    private static void method(Class klaz, Method method, Map<String, ReflectField> set) throws Exception{
        // A property is a zero-argument get* or is* method with a public set* method, found by
        // getMethod, whose single parameter type equals the getter's return type; e.g. String
        // getName() with setName(String) gives "name". Methods named exactly get or is are
        // skipped.
        if(method.getParameterTypes().length == 0
                && (method.getName().startsWith("get") || method.getName().startsWith("is"))){
            String fn = method.getName().startsWith("get") ? method.getName().substring(3) : method.getName().substring(2);
            if(fn.length() > 0){
                Method setter = null;
                try{
                    setter = klaz.getMethod("set"+fn, method.getReturnType());
                }catch(Exception ex){
                    // no matching setter: not a property
                }
                if(setter != null){
                    // Only the first character is lowered: getURL gives uRL, isActive gives
                    // active.
                    fn = fn.substring(0,1).toLowerCase()+fn.substring(1);
                    ReflectField rfield = set.get(fn);
                    if(rfield == null){
                        rfield = new ReflectField(fn);
                        set.put(fn, rfield);
                    }
                    // The first getter wins and its setter is stored with it, so the two stay a
                    // matched pair.
                    if(rfield.getter == null){
                        rfield.getter = method;
                        rfield.setter = setter;
                    }
                    rfield.annotations.addAll(Arrays.asList(method.getAnnotations()));
                }
            }
        }
    }
   
    /**
     * Per class: public fields (inherited public ones included), then declared fields, public
     * methods, declared methods; since first field and getter win, this order decides which member
     * backs a name. A primitive yields no properties.
     */
    private static void scan(Class klaz, Map<String, ReflectField> set) throws Exception{
        if(klaz == null || klaz.isPrimitive()){
            return;
        }
        for(Field field : klaz.getFields()){
            field(field,set);
        }
        for(Field field : klaz.getDeclaredFields()){
            field(field,set);
        }
        for(Method method : klaz.getMethods()){
            method(klaz,method,set);
        }
        for(Method method : klaz.getDeclaredMethods()){
            method(klaz,method,set);
        }
        // An interface has a null superclass, which the null check on the next call stops at.
        klaz = klaz.getSuperclass();
        if(klaz != Object.class){
            scan(klaz,set);
        }
    }
   
    /**
     * Result order follows HashMap iteration, not declaration order.
     */
    public static ReflectField[] scan(Class klaz) throws Exception{
        Map<String, ReflectField> fields = new HashMap<String, ReflectField>();
        scan(klaz, fields);
        return fields.values().toArray(new ReflectField[fields.size()]);
    }
   
    public ReflectField(String name) {
        this.name = name;
        this.annotations = new HashSet<Annotation>();
    }

    @Override
    public String toString() {
        return "ReflectField{" + this.name + "}";
    }

    public String getName() {
        return this.name;
    }
   
    /**
     * Every entry has a field or a getter, since one of them is set when the entry is created, so
     * the getter fallback does not meet null.
     */
    public int getModifiers() {
        return this.field == null ? this.getter.getModifiers() : this.field.getModifiers();
    }
   
    /**
     * Matches by exact annotation type and returns the first match in set order, or null when none
     * was collected.
     */
    public <T extends Annotation> T getAnnotation(Class<T> klaz) {
        for(Annotation annotation : this.annotations){
            if(annotation.annotationType().equals(klaz)){
                return (T)annotation;
            }
        }
        return null;
    }
   
    public Annotation[] getAnnotations() {
        return this.annotations.toArray(new Annotation[this.annotations.size()]);
    }
   
    /**
     * When both exist the field's type wins, although the setter was matched against the getter's
     * return type.
     */
    public Class getType() {
        return this.field == null ? this.getter.getReturnType() : this.field.getType();
    }
   
    public Object getValue(Object obj) throws Exception {
        if (this.field == null) {
            if (!this.getter.isAccessible()) {
                this.getter.setAccessible(true);
            }
            return this.getter.invoke(obj);
        } else {
            if (this.getter == null) {
                if (!this.field.isAccessible()) {
                    this.field.setAccessible(true);
                }
                return this.field.get(obj);
            } else {
                // With both a field and a getter, whichever already has its accessible flag set is
                // used, getter first; otherwise the getter is made accessible, so later calls take
                // the getter.
                if (this.getter.isAccessible()) {
                    return this.getter.invoke(obj);
                }
                if (this.field.isAccessible()) {
                    return this.field.get(obj);
                }
                this.getter.setAccessible(true);
                return this.getter.invoke(obj);
            }
        }
    }
   
    public void setValue(Object obj, Object value) throws Exception {
        if (this.field == null) {
            if (!this.setter.isAccessible()) {
                this.setter.setAccessible(true);
            }
            this.setter.invoke(obj,value);               
        } else {
            if (this.setter == null) {
                if (!this.field.isAccessible()) {
                    this.field.setAccessible(true);
                }
                this.field.set(obj, value);
            } else {
                // Same precedence as getValue: an accessible setter, then an accessible field,
                // else the setter is made accessible and used.
                if (this.setter.isAccessible()) {
                    this.setter.invoke(obj,value);         
                } else if (this.field.isAccessible()) {
                    this.field.set(obj, value);
                } else {
                    this.setter.setAccessible(true);
                    this.setter.invoke(obj,value);
                }
            }
        }
    }
}
