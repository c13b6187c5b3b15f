/*
 * Singleton Serializer that writes one object per call through a subclass of
 * java.io.ObjectOutputStream from the sibling java package, and reads it back with the matching
 * ObjectInputStream subclass. The private constructor leaves getSerializer as the only way to
 * obtain an instance.
 */
package com.altevel.utils.serialize.java2;

import com.altevel.utils.serialize.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaSerializer implements Serializer {

    static Logger logger = LoggerFactory.getLogger(JavaSerializer.class);
    private static final JavaSerializer serializer = new JavaSerializer();
    public static boolean debug = false;

    private JavaSerializer() {
    }

    public static void setDebug(boolean d) {
        debug = d;
    }

    public static Serializer getSerializer() {
        return serializer;
    }

    public void write(Object obj, OutputStream out) throws IOException {
        java.io.ObjectOutputStream stream = new com.altevel.utils.serialize.java.ObjectOutputStream(out);
        stream.writeObject(obj);
        // Flushing pushes the buffered object data into out before returning; the stream itself is
        // not closed, so out stays usable by the caller.
        stream.flush();
    }

    public Object read(InputStream in) throws IOException, ClassNotFoundException {
        return new com.altevel.utils.serialize.java.ObjectInputStream(in).readObject();
    }
}
