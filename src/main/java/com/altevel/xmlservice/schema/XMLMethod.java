/*
 * Describes one service method: its name, its parameters kept in the order added, and an optional
 * result entry.
 */
package com.altevel.xmlservice.schema;

import java.util.ArrayList;
import java.util.List;

public class XMLMethod {
    
    private final String name;
    private final List<XMLField> fields = new ArrayList<XMLField>();
    private XMLObject result;
   
    public XMLMethod(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
   
    public XMLObject getResult() {
        return result;
    }
   
    public void setResult(XMLObject result) {
        this.result = result;
    }
   
    public void addField(XMLField field) {
        this.fields.add(field);
    }
    
    /**
     * Returns a new array on each call, in insertion order, which gives the generator its arg0,
     * arg1 numbering.
     */
    public XMLField[] getParameters() {
        return this.fields.toArray(new XMLField[this.fields.size()]);
    }    
}
