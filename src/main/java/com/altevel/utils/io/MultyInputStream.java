/*
 * Reads several input streams one after another as a single stream and skips null entries.
 */
package com.altevel.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MultyInputStream extends InputStream {

    private final InputStream[] streams;

    private int current;

    public MultyInputStream(final InputStream ... streams) {

        final ArrayList<InputStream> in = new ArrayList<InputStream>();
        for (final InputStream stream : streams) {

            if (stream != null) in.add(stream);
        }
        this.streams = in.toArray(new InputStream[in.size()]);
        current = 0;
    }

    @Override
    public int read() throws IOException {

        int c = -1;
        // An empty stream is closed and passed over within the same call. The method returns -1
        // only after the last stream is used up.
        while ((current < streams.length) && (c == -1)) {

            c = streams[current].read();
            if (c == -1) {

                // Each stream is closed as soon as it is used up, so its resources are freed
                // early.
                streams[current].close();
                current++;
            }
        }
        return c;
    }

    @Override
    public void close() throws IOException {

       // This closes every stream again, including ones already closed by read.
       for (final InputStream stream : streams) stream.close();
    }
}
