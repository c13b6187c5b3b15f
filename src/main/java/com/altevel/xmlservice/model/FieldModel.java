/*
 * Wraps one scanned property, exposing its name and type and reading or writing its value on a
 * given object.
 */
package com.altevel.xmlservice.model;

import com.altevel.utils.ReflectAPI;

public class FieldModel {
    final ReflectField field;

    public FieldModel(ReflectField field) {
        this.field = field;
    }

    public Class getType(){
        return this.field.getType();
    }
   
    public String getFieldName() {
       return this.field.getName();
    }

    public Object getFieldValue(Object obj) throws Exception {
        return this.field.getValue(obj);
    }
   
    public void setFieldValue(Object obj,Object value) throws Exception {
        // Only non-null values go through ReflectAPI.valueOf against the property type; null is
        // handed to the setter or field unchanged.
        if(value != null){
            value = ReflectAPI.valueOf(value, this.field.getType());
        }
        this.field.setValue(obj, value);
    }

}
