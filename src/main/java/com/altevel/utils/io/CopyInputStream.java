/*
 * Passes reads through to the wrapped stream and writes each byte actually returned to a second
 * stream, so the copy holds exactly what the reader consumed.
 */
package com.altevel.utils.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the stream to an output stream.
 */
public class CopyInputStream extends FilterInputStream {

    /**
     * This class never closes it, since closing the filter closes only the source.
     */
    private final OutputStream out;

    /**
     * False by default; when set, each read that copies data also flushes the copy.
     */
    protected boolean autoFlush;

    public CopyInputStream(final InputStream in, final OutputStream out) {

        super(in);
        this.out = out;
    }

    @Override
    public int read() throws IOException {

        final int c = super.read();
        // The end marker -1 is not a byte, so nothing is copied for it.
        if (c != -1) {

            out.write(c);
            if (autoFlush) out.flush();
        }
        return c;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {

        final int c = super.read(b, off, len);
        // Only the c bytes filled from off are copied, and a result of 0 or -1 copies nothing.
        if (c > 0) {

            out.write(b, off, c);
            if (autoFlush) out.flush();
        }
        return c;
    }
}
