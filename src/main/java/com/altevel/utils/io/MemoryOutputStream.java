/*
 * An output stream that keeps bytes in memory up to a limit and then moves everything to a temp
 * file, so large output does not stay on the heap. Writes go through the stream field, which
 * starts as an adapter into the buffer and is replaced by a file stream once the limit is reached.
 * getInputStream ends writing and returns the bytes from whichever store holds them.
 */
package com.altevel.utils.io;

import com.altevel.utils.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MemoryOutputStream extends OutputStream {

    /**
     * The in-memory limit in bytes. The default is 512 * 1024 = 524288.
     */
    private final long max;

    private File file;

    private ByteBuffer buf;

    private OutputStream stream;

    public MemoryOutputStream() {

        this(512 * 1024);
    }

    public MemoryOutputStream(final long max) {

        this.max = max;
        file = null;
        buf = new ByteBuffer(1024);

        // The adapter lets write, flush and close treat memory and file the same way.
        stream = new OutputStream() {

            @Override
            public void write(final int b) throws IOException {
                
                buf.add(b);
            }
        };
    }

    @Override
    public void write(final int b) throws IOException {

        if (file == null) {

            // With max 4, bytes 1 to 4 go to the buffer. Byte 5 creates the file, which then
            // receives those 4 bytes followed by byte 5.
            if (buf.size() < max) stream.write(b);
            else {

                // buffer is full: move its content to a temporary file
                file = File.createTempFile("memory", ".tmp");
                stream = new FileOutputStream(file);
                // The buffer is copied but not cleared, so its content stays on the heap.
                stream.write(buf.getValue());
                stream.write(b);
                stream.flush();
            }

        } else stream.write(b);
    }

    @Override
    public void flush() throws IOException {

        stream.flush();
    }

    @Override
    public void close() throws IOException {

        stream.close();
    }

    public InputStream getInputStream() throws IOException {
        
        // Closing first pushes any written bytes to the file before it is read. Before the move to
        // a file, the adapter's close does nothing.
        close();
        if (file == null) return new ByteArrayInputStream(buf.getValue());
        final FileInputStream input = new FileInputStream(file);
        // Only read() and available() pass through, so array reads fall back to InputStream's
        // byte-by-byte default.
        return new InputStream() {

            @Override
            public int read() throws IOException {

                return input.read();
            }

            @Override
            public int available() throws IOException {

                return input.available();
            }

            @Override
                public void close() throws IOException {

                input.close();
                // The temp file is removed when the reader closes, or at JVM exit if deletion
                // fails.
                if (!file.delete()) file.deleteOnExit();
            }
        };
    }
}
