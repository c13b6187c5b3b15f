/*
 * Sends each write, flush and close to all the wrapped streams, in array order.
 */
package com.altevel.utils.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte to all the given streams.
 */
public class MultyOutputStream extends OutputStream {

    protected final OutputStream[] streams;

    public MultyOutputStream(final OutputStream ... streams) {

        this.streams = streams;
    }

    @Override
    public void write(final int b) throws IOException {

        // Array writes inherited from OutputStream arrive here one byte at a time, and an
        // exception from one stream stops the loop, so the streams after it miss that byte.
        for (final OutputStream stream : streams) stream.write(b);
    }

    @Override
    public void flush() throws IOException {

        for (final OutputStream stream : streams) stream.flush();
    }

    @Override
    public void close() throws IOException {

        // A failing close leaves the streams after it open.
        for (final OutputStream stream : streams) stream.close();
    }
}
