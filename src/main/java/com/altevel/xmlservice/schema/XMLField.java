/*
 * Names one field or method parameter and links it to the schema entry for its type, which is set
 * after construction.
 */
package com.altevel.xmlservice.schema;

public class XMLField {
   
    private final String name;
    private XMLObject type;
   
    public XMLField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
   
    public XMLObject getType() {
        return type;
    }

    public void setType(XMLObject type) {
        this.type = type;
    }
}
