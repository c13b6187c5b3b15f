/*
 * Copies every byte written to both the wrapped stream and System.out, flushing System.out after
 * each byte.
 */
package com.altevel.utils.debug;

import com.altevel.utils.io.MultyOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class SOutOutputStream extends MultyOutputStream {

    public SOutOutputStream(final OutputStream stream) {

        super(stream, System.out);
    }

    @Override
    public void write(final int b) throws IOException {

        super.write(b);
        System.out.flush();
    }

    @Override
        public void close() throws IOException {

        // Only streams[0] is closed, not every stream in the array.
        streams[0].close();
    }
}
