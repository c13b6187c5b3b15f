/*
 * Contract for writing one object to a byte stream and reading one back.
 */
package com.altevel.utils.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer {

    void write(Object o, OutputStream out) throws IOException;

    Object read(InputStream in) throws IOException, ClassNotFoundException;
}
