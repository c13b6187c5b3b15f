/*
 * Holds a block of bytes so it can be read back any number of times, kept either in memory or in a
 * temp file. Each cache is filled once, either by writing to getInitialStream and closing it or by
 * init, which copies a whole stream. After that, every getStream call returns a new stream that
 * reads from the start. destroy releases the storage; filling twice throws IOException.
 */
package com.altevel.utils.io;

import com.altevel.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface CacheInputStream {

    public static class MemoryCache implements CacheInputStream {

        /**
         * Stays null until filling finishes; null marks the cache as empty.
         */
        private byte[] data;

        @Override
        public OutputStream getInitialStream() throws IOException {

            if (data != null) throw new IOException("Cache was be initialized");
            return new ByteArrayOutputStream() {
                
                @Override
                public void close() throws IOException {
                    
                    // The data appears only when the writer closes, so getStream throws until
                    // close is called.
                    data = toByteArray();
                }
            };
        }

        @Override
        public void init(final InputStream stream) throws IOException {

            if (data != null) throw new IOException("Cache was be initialized");
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileManager.copy(stream, out);
            data = out.toByteArray();
        }

        @Override
        public InputStream getStream() throws IOException {

            if (data == null) throw new IOException("Cache was not be initialized");
            return new ByteArrayInputStream(data);
        }

        @Override
        public void destroy() throws IOException {

            // Clearing the field lets this cache be filled again.
            data = null;
        }
    }

    public static class FileCache implements CacheInputStream {

        /**
         * Set as soon as the temp file is created, before any bytes arrive.
         */
        private File file;

        @Override
        public OutputStream getInitialStream() throws IOException {

            if (file != null) throw new IOException("Cache was be initialized");
            // The file is known before writing ends, so getStream can already read what has been
            // flushed so far.
            file = File.createTempFile("cache", ".tmp");
            return new FileOutputStream(file);
        }

        @Override
        public void init(final InputStream stream) throws IOException {

            if (file != null) throw new IOException("Cache was be initialized");
            file = File.createTempFile("cache", ".tmp");
            try {

                final FileOutputStream out = new FileOutputStream(file);
                try {

                    FileManager.copy(stream, out);

                } finally {

                    out.close();
                }

            } catch (final IOException e) {

                // A copy failure removes the temporary file and is passed on to the caller.
                destroy();
                throw e;
            }
        }

        @Override
        public InputStream getStream() throws IOException {

            if (file == null) throw new IOException("Cache was not be initialized");
            return new FileInputStream(file);
        }

        @Override
        public void destroy() throws IOException {

            // When delete fails, for example because a stream is still open, deletion is put off
            // until the JVM exits. The field is not cleared, so this cache cannot be filled again.
            if (file != null) if(!file.delete()) file.deleteOnExit();
        }
    }

    public OutputStream getInitialStream() throws IOException;

    public void init(final InputStream stream) throws IOException;

    public InputStream getStream() throws IOException;

    public void destroy() throws IOException;
}
