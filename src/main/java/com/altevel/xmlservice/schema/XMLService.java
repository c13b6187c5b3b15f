package com.altevel.xmlservice.schema;

import java.util.HashSet;
import java.util.Set;

/**
 * Groups a named service's methods in a HashSet, so getMethods returns a fresh array in no fixed
 * order.
 */
public class XMLService {
    
    private final String name;
    private final Set<XMLMethod> methods = new HashSet<XMLMethod>();
   
    public XMLService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
   
    public void addMethod(XMLMethod method) {
        this.methods.add(method);
    }
    
    public XMLMethod[] getMethods() {
        return this.methods.toArray(new XMLMethod[this.methods.size()]);
    }    
}
