package com.altevel.utils.serialize.java;

import com.altevel.data.DataMap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectOutputStream extends java.io.ObjectOutputStream {

    private final static HashSet<String> defaults = new HashSet<String>();

    static {
        defaults.add("java.");
        defaults.add("javax.");
        defaults.add("sun.");
        defaults.add("com.sun.");
        defaults.add("org.apache.");
        defaults.add("serialize");
    }

    public static void addDefaultPackage(String name) {
        defaults.add(name+".");
    }

    public ObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        super.enableReplaceObject(true);
    }

    /**
     * It is no longer possible to change this setting
     *
     * @param enable does nothing
     * @return false always
     * @throws SecurityException never
     */
    @Override
    protected final boolean enableReplaceObject(boolean enable) throws SecurityException {
        return false;
    }

    /**
     * Replaces the a class type that are mapped by classloader or does not serializable
     * 
     * @param obj object to replace
     * @return replaced object
     * @throws Exception for arrays of non-default object types, or when wrapping fails
     */
    private Object replace(Object obj) throws Exception {
        if (obj == null)
            return null;
        if (obj instanceof Unknown)
            return obj;
        if (obj.getClass().isPrimitive())
            return obj;

        String className = obj.getClass().getName();
        for (String def : defaults) {
            if (className.startsWith(def))
                return obj;
        }

        if (obj instanceof DataMap) {
            return UnknownDataMap.getUnknownMap((DataMap) obj);
        } else if (obj instanceof Map) {
            return UnknownMap.getUnknownMap((Map) obj);
        } else if (obj instanceof List) {
            return UnknownList.getUnknownList((List) obj);
        } else if (obj instanceof Set) {
            return UnknownSet.getUnknownSet((Set) obj);
        } else if (obj instanceof Exception) {
            return UnknownException.getUnknown((Exception) obj);
        } else if (obj.getClass().isArray()) {
            Class clazz = obj.getClass();

            while (true)
                if (clazz.isArray())
                    clazz = clazz.getComponentType();
                else
                    break;

            boolean def = clazz.isPrimitive();
            if (!def) {
                for (String d : defaults) {
                    if (clazz.getName().startsWith(d))
                        def = true;
                }
            }

            if (!def)
                throw new Exception("Arrays of objects not supported, use List");

            return obj;

        } else {
            return UnknownObject.getUnknownObject(obj);
        }
    }

    /**
     * This method fixes the objects to be serialized, restricted by the classloader or version.
     *
     * @param obj object to replace
     * @return replaced object
     */
    @Override
    protected Object replaceObject(Object obj) throws IOException {
        try {
            return replace(obj);
        } catch (Exception e) {
            System.err.println("Error:" + e);
            e.printStackTrace();

            return obj;
        }
    }
}
