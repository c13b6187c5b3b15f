/*
 * Writes an Object Pascal unit mirroring an XMLSchema. After schema.complete() prunes primitive,
 * array and java.* entries, it emits forward declarations, a client class per service with one
 * function per method, a JObject subclass per object with private fields and published properties,
 * their implementations, and an initialization block registering each class under its remote name.
 * getObjectName maps Java types to Pascal names, and standard turns hyphenated names into
 * capitalized identifiers.
 */
package com.altevel.xmlservice.schema;

import com.altevel.utils.ReflectAPI;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Map;

public class DeplhiGenerator {

    /**
     * Pairs the wrapper class name used to box a parameter (java) with the type written in
     * declarations (code); toString yields code.
     */
    private static class Type {

        private final String java, code;

        private Type(String java) {
            this.java = java;
            this.code = java;
        }

        private Type(String java, String code) {
            this.java = java;
            this.code = code;
        }

        /**
         * Compares references: the one-argument constructor stores one string in both, giving
         * false, while each two-argument call here passes two different literals, giving true,
         * which marks scalar types that must be wrapped.
         */
        public boolean isDefault() {
            return this.java != this.code;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    private static Type getObjectName(XMLObject object) {
        String name = object.getClassName();
        Class type = object.getType();
        // The checks below compare against wrapper classes, so a primitive is first replaced by
        // ReflectAPI.getPrimitiveSuperClass's result.
        if (type.isPrimitive()) {
            type = ReflectAPI.getPrimitiveSuperClass(type);
        }
        if (String.class.equals(type)) {
            return new Type("JTString","String");
        } else if (Long.class.equals(type) || Integer.class.equals(type)) {
            return new Type("JTIneger","Int64");
        } else if (Double.class.equals(type) || Float.class.equals(type)) {
            return new Type("JTDouble","Extended");
        } else if (Boolean.class.equals(type)) {
            return new Type("JTBoolean","Boolean");           
        } else if (Collection.class.isAssignableFrom(type)) {
            return new Type("JList");
        } else if (Map.class.isAssignableFrom(type)) {
            return new Type("JMap");
        } else {
            // Uses the remote class name with dots turned into underscores, e.g. a.b.Order becomes
            // Ta_b_Order.
            return new Type("T" + name.replaceAll("\\.", "\\_"));
        }
    }

    /**
     * Capitalizes each hyphen-separated part and lowercases the rest, e.g. find-user-list gives
     * FindUserList and userName gives Username; an empty part, as from an empty name or a doubled
     * or leading hyphen, makes substring throw StringIndexOutOfBoundsException.
     */
    private static String standard(String name) {
        String[] parts = name.split("-");
        StringBuilder builder = new StringBuilder();
        for (String s : parts) {
            builder.append(s.substring(0, 1).toUpperCase()).append(s.substring(1).toLowerCase());
        }
        return builder.toString();
    }

    private static String getServiceName(XMLService service) {
        return "T" + standard(service.getName());
    }

    private static String getMethodName(XMLMethod method) {
        return standard(method.getName());
    }

    /**
     * Numbers parameters by position in getParameters order and types them by declaration name;
     * e.g. find-user taking a String and a Long gives FindUser(arg0: String; arg1: Int64).
     */
    private static String getMethodDefinition(XMLMethod method) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < method.getParameters().length; i++) {
            XMLField field = method.getParameters()[i];
            if (builder.length() > 0) {
                builder.append("; ");
            }
            XMLObject type = field.getType();
            builder.append("arg").append(i).append(": ");
            builder.append(getObjectName(type));
        }
        return getMethodName(method) + "(" + builder + ")";
    }

    public static void generate(XMLSchema schema, PrintWriter out) throws Exception {
        generate(schema, "XMLServices", out);
    }

    public static void generate(XMLSchema schema, String name, PrintWriter out) throws Exception {
        // Must run before objects are listed so only application classes become Pascal classes;
        // field and parameter types still point at the pruned entries and map to scalar names
        // through getObjectName.
        schema.complete();
       
        out.println("unit " + name + ";");
        out.println();
        out.println("interface");
        out.println("uses SysUtils, Classes, JavaObjects, XMLDoc, XMLIntf, XMLDOM, XMLServiceLibrary, IdHTTP;");
        out.println("type");

        // Forward declarations let the class bodies below refer to each other in any order.
        for (XMLObject object : schema.getObjectList()) {
            out.println("\t" + getObjectName(object) + " = class;");
        }
        out.println();
        for (XMLService service : schema.getServiceList()) {
            out.println("\t" + getServiceName(service) + " = class (TJavaService)");
            out.println("\t\tpublic");
            out.println("\t\t\tConstructor Create(URL:String);");
            out.println("\t\t\tDestructor Destroy; override;");
            for (XMLMethod method : service.getMethods()) {
                out.println("\t\t\tFunction " + getMethodDefinition(method) + ": TJavaServiceResult;");
            }
            out.println("\t\tend;");
        }
        out.println();
        for (XMLObject object : schema.getObjectList()) {
            out.println("\t" + getObjectName(object) + " = class(JObject)");
            out.println("\t\tprivate");
            // Each field becomes a private _Name slot; the published property keeps the raw field
            // name and reads and writes that slot.
            for (XMLField field : object.getFields()) {
                out.println("\t\t\t_" + standard(field.getName()) + ": " + getObjectName(field.getType()).code + ";");
            }
            out.println("\t\tpublic");
            out.println("\t\t\tFunction getRemoteClassName:String; override;");           
            out.println("\t\tpublished");
            for (XMLField field : object.getFields()) {
                out.println("\t\t\tproperty " + field.getName() + ": " + getObjectName(field.getType()).code + " read _" + standard(field.getName()) + " write _" + standard(field.getName()) + ";");
            }
            out.println("\t\tend;");
        }
        out.println();
        out.println("implementation");
        out.println();
        for (XMLObject object : schema.getObjectList()) {
            out.println("\tFunction " + getObjectName(object) + ".getRemoteClassName:String;");
            out.println("\tBegin");
            out.println("\t\tResult:='" + object.getClassName() + "';");
            out.println("\tEnd;");
        }
        for (XMLService service : schema.getServiceList()) {
            out.println("\tConstructor " + getServiceName(service) + ".Create(URL:String);");
            out.println("\tBegin");
            out.println("\t\tInherited Create(URL);");
            out.println("\tEnd;");
            out.println("\tDestructor " + getServiceName(service) + ".Destroy;");
            out.println("\tBegin");
            out.println("\t\tInherited Destroy;");
            out.println("\tEnd;");
            for (XMLMethod method : service.getMethods()) {
                out.println("\tFunction " + getServiceName(service) + "." + getMethodDefinition(method) + ": TJavaServiceResult;");
                out.println("\tVar");
                out.println("\t\tMap:JMap;");
                out.println("\tBegin");
                out.println("\t\tMap:=JMap.Create;");
                for (int i = 0; i < method.getParameters().length; i++) {
                    XMLField field = method.getParameters()[i];
                    Type type = getObjectName(field.getType());
                    // Scalar parameters are boxed with their wrapper class, e.g. a String arg0
                    // becomes JTString.Create(arg0); object, list and map arguments go in as they
                    // are.
                    if(type.isDefault()){
                        out.println("\t\tMap.Put('" + field.getName() + "', " + type.java + ".Create(arg" + i + "));");
                    }else{
                        out.println("\t\tMap.Put('" + field.getName() + "', arg" + i + ");");
                    }
                }
                // Execute gets the raw service and method names, not their Pascal forms; the map
                // is freed afterwards.
                out.println("\t\tResult:=Execute('"+service.getName()+"', '"+method.getName()+"', Map);");
                out.println("\t\tMap.Free;");
                out.println("\tEnd;");
             out.println();
            }
        }
        // Unit initialization registers every object class under its remote name.
        out.println("Begin");
        for (XMLObject object : schema.getObjectList()) {           
            out.println("\tRegisterClass('"+object.getClassName()+"', " + getObjectName(object) + ");");
        }
        out.println("End.");
        // Flushes but leaves the writer open; closing it stays with the caller.
        out.flush();
    }
}
