package com.altevel.xmlservice.schema;

import com.altevel.xmlservice.model.FieldModel;
import com.altevel.xmlservice.model.ObjectModel;

/**
 * A schema entry for one Java class, with fields in model order.
 */
public class XMLObject {
   
    private final Class type;
    private final String className;
    private final XMLField[] fields;
   
    public XMLObject(XMLSchema schema,ObjectModel model) throws Exception{
        this.type = model.getLocalClass();
        this.className = model.getRemoteClass();
        this.fields = new XMLField[model.getFields().length];
        // Registered before its fields resolve, so a type reached again through them ends here.
        schema.addObject(this);
        for(int i=0;i<this.fields.length;i++){
            FieldModel mod = model.getFields()[i];
            fields[i] = new XMLField(mod.getFieldName());
            // Resolving through the schema builds and registers an entry for each field type not
            // yet seen, recursively.
            fields[i].setType(schema.getObjectOf(mod.getType()));
        }
        // The subtypes that @XMLField declares get their entries too.
        for(Class klaz : model.getDeclaringClass()){
            schema.getObjectOf(klaz);
        }
    }
   
    public Class getType(){
        return this.type;
    }
   
    public String getClassName() {
        return this.className;
    }
   
    public XMLField[] getFields() {
        return this.fields;
    }
}
