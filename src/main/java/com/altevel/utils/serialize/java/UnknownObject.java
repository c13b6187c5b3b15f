/*
 * Carries an arbitrary object as its class name plus the bytes from a plain Java object stream. As
 * an Externalizable, it writes a UTF class name, an int length and the raw bytes, and reads them
 * back in that same order. getObject then turns the bytes back into the object.
 */
package com.altevel.utils.serialize.java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectOutput;

class UnknownObject implements Externalizable, Unknown {

    String className;
    byte[] data;

    static UnknownObject getUnknownObject(Object obj) throws Exception {
        UnknownObject unk = new UnknownObject();
        unk.className = obj.getClass().getName();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);

        out.writeObject(obj);

        out.flush();
        out.close();

        unk.data = bytes.toByteArray();

        return unk;
    }

    static Object getObject(UnknownObject unk) throws Exception {
        ByteArrayInputStream bytes = new ByteArrayInputStream(unk.data);
        ObjectInput in = new ObjectInput(bytes);
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * A public no-argument constructor is required because Externalizable deserialization creates
     * the instance before it calls readExternal.
     */
    public UnknownObject() {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeUTF(className);
        out.writeInt(data.length);
        out.write(data);
    }

    @Override
    public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
        className = in.readUTF();
        int size = in.readInt();
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until exactly size bytes are collected; a size of 0 gives an
        // empty array.
        while (out.size() < size) {
            out.write(in.read());
        }
        this.data = out.toByteArray();
    }

    @Override
    public String getClassName() {
        return className;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getSerialData() {
        return data;
    }

    @Override
    public int hashCode() {
        return className.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public String toString() {
        // e.g. "?com.x.Foo{120}" for 120 bytes; -1 stands for no data yet.
        return '?' + className + "{" + (data == null? -1:data.length) + '}';
    }
}
