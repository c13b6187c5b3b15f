package com.altevel.utils.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most limit bytes of the stream, then ends. Closing it skips what is left of the limit
 * and leaves the stream open, so the next part of the stream can be read after it.
 */
public class LimitInputStream extends InputStream {

    private final InputStream in;

    private int left;

    public LimitInputStream(final InputStream in, final int limit) {

        this.in = in;
        this.left = limit;
    }

    @Override
    public int read() throws IOException {

        if (left <= 0) return -1;
        final int c = in.read();
        // The stream ended before the limit: the rest will never come.
        if (c == -1) throw new EOFException(left + " bytes expected");
        left--;
        return c;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {

        if (len == 0) return 0;
        if (left <= 0) return -1;
        final int c = in.read(b, off, Math.min(len, left));
        if (c == -1) throw new EOFException(left + " bytes expected");
        left -= c;
        return c;
    }

    @Override
    public int available() throws IOException {

        return Math.min(in.available(), left);
    }

    @Override
    public void close() throws IOException {

        while (left > 0) read();
    }
}
