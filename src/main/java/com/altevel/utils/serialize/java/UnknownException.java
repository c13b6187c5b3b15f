/*
 * Stands in for an exception whose class is outside the default prefixes. It copies the message,
 * cause and stack trace so it reads like the original, and keeps the original exception as bytes
 * from a plain Java stream; getObject rebuilds the exception from those bytes.
 */
package com.altevel.utils.serialize.java;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class UnknownException extends Exception implements Unknown {

    private final String className;
    private byte[] data;

    static UnknownException getUnknown(Exception e) throws Exception {
        UnknownException unk = new UnknownException(e);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A plain java.io stream is used, so the exception is written as itself rather than
        // replaced again.
        java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes);

        out.writeObject(e);

        out.flush();
        out.close();

        unk.data = bytes.toByteArray();

        return unk;
    }

    static Exception getObject(UnknownException unk) throws Exception {
        ByteArrayInputStream bytes = new ByteArrayInputStream(unk.data);
        ObjectInput in = new ObjectInput(bytes);
        try {
            return (Exception) in.readObject();
        } finally {
            in.close();
        }
    }

    @Override
    public String getClassName() {
        return className;
    }

    UnknownException(Exception e) throws Exception {
        super(e.getMessage(), e.getCause());

        this.className = e.getClass().getName();
        setStackTrace(e.getStackTrace());
    }

    @Override
    public String toString() {
        // e.g. "...UnknownException(com.x.MyError): boom", or without ": boom" when the message is
        // null.
        String s = getClass().getName() + "(" + className + ")";
        String message = getLocalizedMessage();
        return (message != null) ? (s + ": " + message) : s;
    }
}
