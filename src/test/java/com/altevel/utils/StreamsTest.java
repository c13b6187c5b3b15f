/*
 * Tests file and stream utilities: copying, zipping and deleting folder trees, re-encoding text,
 * replayable caches, buffers that move to files once large, joined and duplicated streams, console
 * echoing, digests, Base64 and line reading. Files go under the temporary folder, except one file
 * copied into the working folder and deleted in a finally block.
 */
package com.altevel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.altevel.utils.debug.SOutInputStream;
import com.altevel.utils.debug.SOutOutputStream;
import com.altevel.utils.io.CacheInputStream;
import com.altevel.utils.io.CopyInputStream;
import com.altevel.utils.io.MemoryOutputStream;
import com.altevel.utils.io.MultyInputStream;
import com.altevel.utils.io.MultyOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads everything and closes the stream through try-with-resources, which also releases cache
     * and buffer streams.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void fileManagerCopiesZipsAndDecodes() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "a/b").mkdirs();
        Files.write(new File(src, "a/b/c.txt").toPath(), "text".getBytes());
        // A double extension lets getExtention be checked to return only the last part.
        Files.write(new File(src, "top.tar.gz").toPath(), new byte[] {1, 2});

        File copy = new File(tmp.getRoot(), "copy");
        FileManager.copy(src, copy);
        assertEquals("text", new String(Files.readAllBytes(new File(copy, "a/b/c.txt").toPath())));
        Files.write(new File(copy, "a/b/c.txt").toPath(), "old".getBytes());
        // The true argument forces overwriting: the changed copy goes back to "text".
        FileManager.copy(src, copy, true);
        assertEquals("text", new String(Files.readAllBytes(new File(copy, "a/b/c.txt").toPath())));
        // A bare name has no parent folder, so the copy must cope with a destination that has no
        // directory part.
        File bare = new File("copied-by-test.tmp"); // a file of the working folder
        try {
            FileManager.copy(new File(src, "top.tar.gz"), bare);
            assertTrue(bare.exists());
        } finally {
            bare.delete();
        }

        File zip = new File(tmp.getRoot(), "x.zip");
        // The zip keeps relative paths, so unzip rebuilds the nested a/b folders.
        FileManager.zip(zip, src);
        File out = new File(tmp.getRoot(), "out");
        FileManager.unzip(zip, out);
        assertEquals("text", new String(Files.readAllBytes(new File(out, "a/b/c.txt").toPath())));
        assertEquals("gz", FileManager.getExtention(new File(out, "top.tar.gz")));

        File evil = new File(tmp.getRoot(), "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
            // The entry name climbs above the target folder; unzip must throw IOException and
            // leave no file outside it, as the next assertions check.
            z.putNextEntry(new java.util.zip.ZipEntry("../escape.txt"));
            z.write(1);
        }
        try {
            FileManager.unzip(evil, new File(tmp.getRoot(), "evil"));
            fail("an entry outside the folder must be refused");
        } catch (java.io.IOException expected) {
        }
        assertFalse(new File(tmp.getRoot(), "escape.txt").exists());

        ByteArrayOutputStream utf = new ByteArrayOutputStream();
        // Bytes are decoded from windows-1251 and written out as UTF-8.
        FileManager.decode(new ByteArrayInputStream("Привет".getBytes("windows-1251")), utf, "windows-1251", "UTF-8");
        assertEquals("Привет", utf.toString("UTF-8"));

        // delete removes a whole tree and returns true on success.
        assertTrue(FileManager.delete(copy));
        assertFalse(copy.exists());
    }

    @Test
    public void cachesReplayTheirBytes() throws Exception {
        // Both cache kinds follow one order: getStream throws before filling, the initial stream
        // fills the cache, getStream can then be read again and again, a second init throws, and
        // destroy releases it.
        for (CacheInputStream cache : new CacheInputStream[] {new CacheInputStream.MemoryCache(), new CacheInputStream.FileCache()}) {
            try {
                cache.getStream();
                fail();
            } catch (java.io.IOException expected) {
            }
            try (OutputStream out = cache.getInitialStream()) {
                out.write("abc".getBytes());
            }
            assertEquals("abc", new String(read(cache.getStream())));
            assertEquals("abc", new String(read(cache.getStream())));
            try {
                cache.init(new ByteArrayInputStream(new byte[1]));
                fail();
            } catch (java.io.IOException expected) {
            }
            cache.destroy();
        }
        try {
            // An IOException from the source passes through init unchanged.
            new CacheInputStream.FileCache().init(new InputStream() {
                public int read() throws java.io.IOException { throw new java.io.IOException("broken"); }
            });
            fail("the source breaks");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void memoryAndCharBuffersSpillToFiles() throws Exception {
        // With a limit of 4, eight bytes exceed the memory part, yet the input stream still
        // returns all of them in order.
        MemoryOutputStream memory = new MemoryOutputStream(4);
        memory.write("abcdefgh".getBytes());
        assertEquals("abcdefgh", new String(read(memory.getInputStream())));
        MemoryOutputStream small = new MemoryOutputStream();
        small.write("xy".getBytes());
        assertEquals("xy", new String(read(small.getInputStream())));

        // Ten characters pass a buffer of 3; the writer is closed before getDataStream, and one
        // read must return the whole text.
        CharBufferedWriter writer = new CharBufferedWriter(3);
        writer.write("привет мир");
        writer.close();
        try (Reader reader = writer.getDataStream()) {
            char[] c = new char[20];
            assertEquals("привет мир", new String(c, 0, reader.read(c)));
        }
    }

    @Test
    public void multiplexedAndCopiedStreams() throws Exception {
        // A null stream and an empty one are skipped, so the joined stream reads "ab" then "c".
        InputStream joined = new MultyInputStream(new ByteArrayInputStream("ab".getBytes()), null,
                new ByteArrayInputStream(new byte[0]), new ByteArrayInputStream("c".getBytes()));
        assertEquals("abc", new String(read(joined)));

        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Closing the multiplexer with try-with-resources ensures both targets hold the full
        // output before the checks.
        try (OutputStream both = new MultyOutputStream(a, b)) {
            both.write("hi".getBytes());
        }
        assertEquals("hi", a.toString());
        assertEquals("hi", b.toString());

        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Every byte read is also written to copy: one single read plus four array-read bytes give
        // all five.
        InputStream in = new CopyInputStream(new ByteArrayInputStream("hello".getBytes()), copy);
        assertEquals('h', in.read());
        byte[] rest = new byte[10];
        assertEquals(4, in.read(rest));
        assertEquals("hello", copy.toString());

        PrintStream old = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // Console output is captured with auto-flush, and the original stream is restored in
        // finally.
        System.setOut(new PrintStream(console, true));
        try {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            OutputStream tee = new SOutOutputStream(file);
            tee.write("out".getBytes());
            tee.close();
            assertEquals("out", file.toString());
            assertEquals("in", new String(read(new SOutInputStream(new ByteArrayInputStream("in".getBytes())))));
        } finally {
            System.setOut(old);
        }
        // The output tee echoes what it writes and the input tee echoes what it reads, in that
        // order.
        assertEquals("outin", console.toString());
    }

    @Test
    public void digestsBase64AndLines() throws Exception {
        // The MD5 digest comes back as Base64 text.
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==", Utils.md5("hello"));
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        String text = Utils.base64(bytes);
        // Encoded text has no line breaks, and the stream encoder gives the same text as the array
        // form.
        assertFalse(text.contains("\n"));
        assertArrayEquals(bytes, Utils.base64(text));
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        Utils.base64(new ByteArrayInputStream(bytes), encoded);
        assertEquals(text, encoded.toString());
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Utils.base64Decode(new ByteArrayInputStream(encoded.toByteArray()), decoded);
        assertArrayEquals(bytes, decoded.toByteArray());
        try {
            // Characters outside the Base64 alphabet throw instead of being ignored.
            Utils.base64("*not base64*");
            fail();
        } catch (RuntimeException expected) {
        }

        InputStream lines = new ByteArrayInputStream("one \r\ntwo".getBytes());
        // readLine drops the CR LF ending and the trailing space, then returns null at the end of
        // input.
        assertEquals("one", Utils.readLine(lines));
        assertEquals("two", Utils.readLine(lines));
        assertNull(Utils.readLine(lines));
    }
}
