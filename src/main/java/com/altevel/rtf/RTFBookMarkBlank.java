/*
 * Fills an RTF template with bookmark values, writing a front part once per item and, when the
 * template has one, a back part after each full page of items. initialize splits the template into
 * temporary files: the header before the DOCUMENT bookmark start, the footer after its end, and
 * the body between them. The body is cut at the PAGE bookmark into face (before it) and back
 * (after the PAGE end group), and the PAGE content itself is dropped. Builder writes the header
 * once, a resolved face per item, batched backs with \page breaks, and then the footer. initialize
 * must run before build or newBuilder.
 */
package com.altevel.rtf;

import com.altevel.utils.ByteBuffer;
import com.altevel.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RTFBookMarkBlank implements Closeable {

    /**
     * Markers are matched as raw bytes, so the template must contain these groups exactly as
     * written, with no extra spaces or line breaks inside.
     */
    private static final byte[] BEGIN = "{\\*\\bkmkstart DOCUMENT}".getBytes();
    private static final byte[] FINISH = "{\\*\\bkmkend DOCUMENT}".getBytes();
    private static final byte[] PAGE_BEGIN = "{\\*\\bkmkstart PAGE}".getBytes();
    private static final byte[] PAGE_FINISH = "{\\*\\bkmkend PAGE}".getBytes();

    /**
     * Number of faces written before the queued backs are flushed; see Builder.add.
     */
    private int itemsOnPageCount;
    private File header;
    private File footer;
    private File face;
    /**
     * faceArray and backArray are filled only when initialize is given memoryCache; while they are
     * null, each item rereads the temp file.
     */
    private byte[] faceArray;
    private File back;
    private byte[] backArray;

    public RTFBookMarkBlank() {
        this(1);
    }

    public RTFBookMarkBlank(int itemsOnPageCount) {
        this.itemsOnPageCount = itemsOnPageCount;
    }

    public int getItemsOnPageCount() {
        return this.itemsOnPageCount;
    }

    public void setItemsOnPageCount(int itemsCount) {
        this.itemsOnPageCount = itemsCount;
    }

    public void initialize(InputStream template) throws IOException {
        initialize(template, false);
    }

    /**
     * Works in three passes: split into header, body and footer files, split the body into face
     * and back, then optionally load face and back into memory. The template stream is read to its
     * end but not closed here.
     */
    public void initialize(InputStream template, boolean memoryCache) throws IOException {
        ByteBuffer buffer = new ByteBuffer(512);

        // parse header, footer and doc
        header = getTempFile();
        footer = getTempFile();
        File docFile = getTempFile();
        {
            FileOutputStream header = new FileOutputStream(this.header);
            FileOutputStream footer = new FileOutputStream(this.footer);
            FileOutputStream doc = new FileOutputStream(docFile);
            try {
                // mode 0 copies to the header until BEGIN, 1 copies to the body until FINISH, 2
                // copies the rest to the footer; the marker bytes themselves are dropped.
                int mode = 0;
                boolean eof = read(template, buffer);

                // read refills the buffer to 512 bytes each round, and only 64 bytes leave when no
                // marker is seen, so a marker not yet found is still whole in the buffer for a
                // later indexOf. The loop ends only after end of stream, once 64 or fewer bytes
                // remain.
                while (buffer.size() > 64) {
                    switch (mode) {
                        case 0: { // parse header
                            // find begin
                            int index = buffer.indexOf(BEGIN);
                            if (index > -1) {
                                // Bytes before the marker go to the header, then the marker itself
                                // is ejected and discarded.
                                header.write(buffer.eject(index));
                                header.flush();
                                buffer.eject(BEGIN.length);
                                mode = 1;
                            } else {
                                header.write(buffer.eject(64));
                            }
                            break;
                        }
                        case 1: { // parse doc
                            // find finish
                            int index = buffer.indexOf(FINISH);
                            if (index > -1) {
                                doc.write(buffer.eject(index));
                                doc.flush();
                                buffer.eject(FINISH.length);
                                mode = 2;
                            } else {
                                doc.write(buffer.eject(64));
                            }
                            break;
                        }
                        case 2: { // parse footer
                            footer.write(buffer.eject(64));
                        }
                    }
                    if (!eof) {
                        eof = read(template, buffer);
                    }
                }

                // The final 64 bytes or fewer always go to the footer, whatever mode was reached,
                // since the loop never ejects them.
                footer.write(buffer.getValue());
            } finally {
                close(header, footer, doc);
            }
        }

        // split doc parts
        buffer = new ByteBuffer(512);
        face = getTempFile();
        back = getTempFile();
        {
            InputStream in = new FileInputStream(docFile);
            FileOutputStream face = new FileOutputStream(this.face);
            FileOutputStream back = new FileOutputStream(this.back);
            try {
                // mode 0 writes the face until PAGE_BEGIN, 1 drops bytes through PAGE_FINISH, and
                // 2 writes the rest to the back.
                int mode = 0;
                boolean eof = read(in, buffer);
                while (buffer.size() > 64) {
                    switch (mode) {
                        case 0: {  // parse face
                            int index = buffer.indexOf(PAGE_BEGIN);
                            if (index > -1) {
                                face.write(buffer.eject(index));
                                face.flush();
                                buffer.eject(PAGE_BEGIN.length);
                                mode = 1;
                            } else {
                                face.write(buffer.eject(64));
                            }
                            break;
                        }
                        case 1: { // find back, skip
                            int index = buffer.indexOf(PAGE_FINISH);
                            if (index > -1) {
                                buffer.eject(index);
                                buffer.eject(PAGE_FINISH.length);
                                mode = 2;
                            } else {
                                buffer.eject(64);
                            }
                            break;
                        }
                        case 2: { // parse back
                            back.write(buffer.eject(64));
                            break;
                        }
                    }
                    if (!eof) {
                        eof = read(in, buffer);
                    }
                }
                // Without PAGE_BEGIN (mode 0) the whole body is the face and back becomes null,
                // which turns off back queuing in Builder. In mode 2 the tail completes the back,
                // and in mode 1 the tail is dropped.
                switch (mode) {
                    case 0: {
                        face.write(buffer.getValue());
                        this.back = null;
                        break;
                    }
                    case 2: {
                        back.write(buffer.getValue());
                        break;
                    }
                }
            } finally {
                close(in, face, back);
            }
        }

        // The body file is only an intermediate; it is deleted now, or at JVM exit if deletion
        // fails.
        if (!docFile.delete()) {
            docFile.deleteOnExit();
        }

        // getBytes returns null for a null back, so backArray stays null when there is no back
        // part.
        if (memoryCache) {
            faceArray = getBytes(face);
            backArray = getBytes(back);
        }
    }

    /**
     * Deletes every temp file that is set, falling back to deleteOnExit. Header and footer are
     * always read from files, so open builders must be closed before this.
     */
    @Override
    public void close() {
        if ((header != null) && !header.delete()) {
            header.deleteOnExit();
        }
        if ((footer != null) && !footer.delete()) {
            footer.deleteOnExit();
        }
        if ((face != null) && !face.delete()) {
            face.deleteOnExit();
        }
        if ((back != null) && !back.delete()) {
            back.deleteOnExit();
        }
    }

    /**
     * Runs close at garbage collection in case it was never called.
     */
    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    private static byte[] getBytes(File file) throws IOException {
        if (file == null) {
            return null;
        } else {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileManager.copy(in, out);
                return out.toByteArray();
            } finally {
                in.close();
            }
        }
    }

    private static File getTempFile() throws IOException {
        return File.createTempFile("rtf-", ".tmp");
    }

    /**
     * Tops the buffer up to 512 bytes one byte at a time and returns true only when end of stream
     * was hit; a buffer that is already full returns false without reading.
     */
    private static boolean read(InputStream input, ByteBuffer buffer) throws IOException {
        int c = 0;
        while ((buffer.size() < 512) && (c != -1)) {
            c = input.read();
            if (c != -1) {
                buffer.add(c);
            }
        }
        return (c == -1);
    }

    /**
     * Ignores IOException on each stream so that one failure does not leave the others open.
     */
    private static void close(Closeable... streams) {
        for (Closeable stream : streams) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Writes a complete document for a single item: header, face, its back after a page break if
     * there is one, and footer. out is closed by Builder.close.
     */
    public void build(OutputStream out, Map<String, String> bookmarkMap) throws IOException {
        Builder builder = new Builder(out);
        builder.init();
        builder.add(bookmarkMap);
        builder.close();
    }

    /**
     * The builder has already written the header; call add per item and then close.
     */
    public Builder newBuilder(OutputStream output) throws IOException {
        Builder builder = new Builder(output);
        builder.init();
        return builder;
    }

    /**
     * Streams one output document, holding in backs the items whose back side is still to be
     * written.
     */
    public class Builder {

        private final OutputStream output;
        private final ArrayList<Map<String, String>> backs = new ArrayList<Map<String, String>>();

        private Builder(OutputStream output) {
            this.output = output;
        }

        private void init() throws IOException {
            FileInputStream input = new FileInputStream(header);
            try {
                FileManager.copy(input, output);
            } finally {
                input.close();
            }
        }

        /**
         * With itemsOnPageCount 2, adding A then B writes face A, face B, then \page, back A, back
         * B, \page. Without a back part the queue stays empty, so with a positive count no page
         * break is written here.
         */
        public void add(Map<String, String> item) throws IOException {
            if (back != null) {
                backs.add(item);
            }
            InputStream in;
            if (faceArray == null) {
                in = new FileInputStream(face);
            } else {
                in = new ByteArrayInputStream(faceArray);
            }
            try {
                RTFBookMarkResolver.execute(in, output, item);
                output.flush();
            } finally {
                in.close();
            }
            if (backs.size() == itemsOnPageCount) {
                backs();
                page();
            }
        }

        private void page() throws IOException {        // \page
            output.write("\\page ".getBytes());
            output.flush();
        }

        /**
         * Writes a page break, then the back once per queued item in insertion order, which
         * empties the queue; with no back or an empty queue it writes nothing.
         */
        private void backs() throws IOException {
            if ((back != null) && (backs.size() > 0)) {
                page();
                while (backs.size() > 0) {
                    Map<String, String> item = backs.remove(0);
                    InputStream in;
                    if (backArray == null) {
                        in = new FileInputStream(back);
                    } else {
                        in = new ByteArrayInputStream(backArray);
                    }
                    try {
                        RTFBookMarkResolver.execute(in, output, item);
                        output.flush();
                    } finally {
                        in.close();
                    }
                }
            }
        }

        /**
         * Flushes the backs of a partial last page before the footer, so every item gets its back;
         * the output stream is closed here.
         */
        public void close() throws IOException {
            backs();
            FileInputStream input = new FileInputStream(footer);
            try {
                FileManager.copy(input, output);
            } finally {
                input.close();
            }
            output.close();
        }
    }

    /**
     * Demo: loads a template with memory caching, writes 1000 items two per page and prints the
     * elapsed milliseconds every 100 items.
     */
    public static void main(String... args) throws Exception {

        RTFBookMarkBlank blank = new RTFBookMarkBlank();
        blank.setItemsOnPageCount(2);

        InputStream in = new FileInputStream("d:/test/rtf/template.rtf");
        try {
            blank.initialize(in, true);
        } finally {
            in.close();
        }

        try {
            FileOutputStream out = new FileOutputStream("d:/test/rtf/result.rtf");
            try {
                Builder builder = blank.newBuilder(out);

                long time = System.currentTimeMillis();
                for (int i = 0; i < 1000; i++) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("FAMILY", "Фамилия " + i);
                    map.put("SMOKE", "Да");

                    builder.add(map);
                    if (i % 100 == 0) {
                        System.out.println(i + ": " + (System.currentTimeMillis() - time));
                    }
                }
                builder.close();
            } finally {
                out.close();
            }
        } finally {
            blank.close();
        }
    }
}
