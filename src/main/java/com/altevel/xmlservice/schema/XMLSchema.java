/*
 * Holds the services and one XMLObject per Java class; getObjectOf builds missing entries on
 * demand, and complete prunes platform types before code generation.
 */
package com.altevel.xmlservice.schema;

import com.altevel.xmlservice.model.ObjectModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class XMLSchema {
   
    private final Set<XMLService> services = new HashSet<XMLService>();
    private final Map<Class,XMLObject> objects = new HashMap<Class,XMLObject>();

    /**
     * Copies the keys to an array first so entries can be removed while iterating; primitive,
     * array and java.* classes, e.g. java.lang.String or java.util.List, are dropped.
     */
    void complete() {
        Class[] classes = this.objects.keySet().toArray(new Class[this.objects.size()]);
        for(Class klaz : classes){
            if(klaz.isPrimitive() || klaz.isArray() || klaz.getName().startsWith("java.")){
                this.objects.remove(klaz);
            }
        }
    }
       
    public void addService(XMLService service) {
        this.services.add(service);
    }

    public void addObject(XMLObject object) {
        this.objects.put(object.getType(), object);
    }
   
    /**
     * Order follows HashSet iteration, not the order services were added.
     */
    public XMLService[] getServiceList(){
        return this.services.toArray(new XMLService[this.services.size()]);
    }
   
    public XMLObject[] getObjectList(){
        return this.objects.values().toArray(new XMLObject[this.objects.size()]);
    }
   
    /**
     * Builds the entry lazily on first request and caches it for later lookups; the new entry
     * registers itself before its field types are resolved.
     */
    public XMLObject getObjectOf(Class klaz) throws Exception{
        XMLObject object = this.objects.get(klaz);
        if(object == null){
            object = new XMLObject(this,new ObjectModel(klaz));
            // The constructor already stored this instance through addObject, so this put stores
            // it again.
            this.objects.put(klaz, object);
        }
        return object;
    }
}
