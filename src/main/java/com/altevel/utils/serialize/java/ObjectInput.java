/*
 * Reads Java serialization and resolves each class through the thread's context class loader
 * first, falling back to the default lookup.
 */
package com.altevel.utils.serialize.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

/**
 * Reads plain Java serialization, looking classes up in the thread's context class loader first.
 */
class ObjectInput extends java.io.ObjectInputStream {

    ObjectInput(InputStream in) throws IOException {
        super(in);
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                // Passing false keeps the class from being initialized while the stream is read.
                return Class.forName(desc.getName(), false, loader);
            } catch (ClassNotFoundException ignored) {
            }
        }
        // The fallback also covers primitive names such as int, which Class.forName does not
        // resolve, and threads that have no context loader.
        return super.resolveClass(desc);
    }
}
