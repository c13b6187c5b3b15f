package com.altevel.utils.serialize.java;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

public class ObjectInputStream extends java.io.ObjectInputStream {

    public ObjectInputStream(InputStream in) throws IOException {
        super(in);
        super.enableResolveObject(true);
    }

    /**
     * It is no longer possible to change this setting
     *
     * @param enable does nothing
     * @return false always
     * @throws SecurityException never
     */
    @Override
    protected final boolean enableResolveObject(boolean enable) throws SecurityException {
        return false;
    }

    /**
     * This method fixes the resolution of classes, restricted by class loader or version.
     * 
     * @param obj object to resolve
     * @return resolved object
     * @throws IOException
     */
    @Override
    protected Object resolveObject(Object obj) throws IOException {

        if (obj == null) {
            return null;
        }

        try {
            if (UnknownDataMap.class.equals(obj.getClass())) {
                return UnknownDataMap.getObject(((UnknownDataMap) obj));
            } else if (UnknownMap.class.equals(obj.getClass())) {
                return UnknownMap.getObject(((UnknownMap) obj));
            } else if (UnknownList.class.equals(obj.getClass())) {
                return UnknownList.getObject(((UnknownList) obj));
            } else if (UnknownSet.class.equals(obj.getClass())) {
                return UnknownSet.getObject(((UnknownSet) obj));
            } else if (UnknownException.class.equals(obj.getClass())) {
                Exception ex = UnknownException.getObject(((UnknownException) obj));
                System.out.println(">" + ex);

                return ex;
            } else if (UnknownObject.class.equals(obj.getClass())) {
                return UnknownObject.getObject(((UnknownObject) obj));
            }
        } catch (Exception e) {
            System.out.println("Deserialize error:" + e);
        }
        return super.resolveObject(obj);
    }

    private Class getArrayClass(Set<Class> set) {
        Class clazz = set.iterator().next();
        if (set.size() == 1) {
            return clazz;
        } else {
            return null;
        }
    }
}
