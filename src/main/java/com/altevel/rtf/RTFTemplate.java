/*
 * Holds several named RTF templates and writes reports that place filled copies of them between a
 * shared header and footer. addTemplate cuts each source at the DOCUMENT bookmark pair and caches
 * the body per name, in memory or in a file. Report copies the header when created, resolves a
 * named body through RTFBookMarkResolver on each print, and copies the footer on close. At least
 * one addTemplate must come before create, because Report reads the header cache.
 */
package com.altevel.rtf;

import com.altevel.utils.ByteBuffer;
import com.altevel.utils.FileManager;
import com.altevel.utils.io.CacheInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTFTemplate {

    private static final byte[] BEGIN = "{\\*\\bkmkstart DOCUMENT}".getBytes();
    private static final byte[] FINISH = "{\\*\\bkmkend DOCUMENT}".getBytes();

    /**
     * Picks memory caches over file caches for the header, the footer and every body.
     */
    private final boolean memory;
    private final Map<String, Template> templates;

    /**
     * Both stay null until the first addTemplate; later calls leave them as they are.
     */
    private CacheInputStream header;
    private CacheInputStream footer;

    public RTFTemplate() {
        this(false);
    }

    public RTFTemplate(boolean memory) {
        this.memory = memory;
        this.templates = new HashMap<>();
    }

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

    public void addTemplate(String name, String file) throws IOException {
        addTemplate(name, new File(file));
    }

    public void addTemplate(String name, File file) throws IOException {
        InputStream stream = new FileInputStream(file);
        try {
            addTemplate(name, stream);
        } finally {
            stream.close();
        }
    }

    /**
     * This overload reads the stream to its end but does not close it; a repeated name replaces
     * the earlier map entry.
     */
    public void addTemplate(String name, InputStream stream) throws IOException {
        ByteBuffer buffer = new ByteBuffer(512);

        // header and footer are taken from the first template only; later ones are discarded
        OutputStream header;
        if (this.header == null) {
            this.header = memory ? new CacheInputStream.MemoryCache() : new CacheInputStream.FileCache();
            header = this.header.getInitialStream();
        } else {
            // OutputStream routes array writes through write(int), so the header bytes of later
            // templates are parsed and thrown away.
            header = new OutputStream() {
                @Override
                public void write(int b)
                        throws IOException {
                }
            };
        }

        OutputStream footer;
        if (this.footer == null) {
            this.footer = memory ? new CacheInputStream.MemoryCache() : new CacheInputStream.FileCache();
            footer = this.footer.getInitialStream();
        } else {
            footer = new OutputStream() {
                @Override
                public void write(int b)
                        throws IOException {
                }
            };
        }

        CacheInputStream document = memory ? new CacheInputStream.MemoryCache() : new CacheInputStream.FileCache();
        OutputStream doc = document.getInitialStream();

        // parse header, footer and doc
        try {
            int mode = 0;
            boolean eof = read(stream, buffer);

            // Uses the same three-mode split and 512/64-byte buffering as RTFBookMarkBlank, so a
            // marker not yet found stays whole in the buffer.
            while (buffer.size() > 64) {
                switch (mode) {
                    case 0: { // parse header
                        // find begin
                        int index = buffer.indexOf(BEGIN);
                        if (index > -1) {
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
                    eof = read(stream, buffer);
                }
            }

            // The final 64 bytes or fewer go to the footer, whatever mode was reached.
            footer.write(buffer.getValue());
        } finally {
            FileManager.close(header, footer, doc);
        }

        templates.put(name, new Template(document));
    }

    public Report create(String file) throws IOException {
        return create(new File(file));
    }

    public Report create(File file) throws IOException {
        return create(new FileOutputStream(file));
    }

    public Report create(OutputStream output) throws IOException {
        return new Report(output);
    }

    /**
     * Each cache is released on its own and exceptions are swallowed, including a
     * NullPointerException when no template was added, so the rest are still released.
     */
    public void destroy() {
        try {
            header.destroy();
        } catch (Exception e) {
        }
        try {
            footer.destroy();
        } catch (Exception e) {
        }
        for (Template template : templates.values()) {
            try {
                template.input.destroy();
            } catch (Exception e) {
            }
        }
    }

    private class Template {

        private final CacheInputStream input;

        private Template(CacheInputStream input) {
            this.input = input;
        }

        /**
         * Takes a new stream from the cache on each call and closes it afterwards, so one body can
         * be printed any number of times.
         */
        public void write(OutputStream output, Map<String, String> values) throws IOException {
            InputStream input = this.input.getStream();
            try {
                RTFBookMarkResolver.execute(input, output, values);
            } finally {
                input.close();
            }
            output.flush();
        }
    }

    public class Report {

        private final OutputStream output;

        /**
         * The header is written as soon as the report exists.
         */
        private Report(OutputStream output) throws IOException {
            this.output = output;

            InputStream input = RTFTemplate.this.header.getStream();
            try {
                FileManager.copy(input, output);
            } finally {
                input.close();
            }
        }

        /**
         * An unknown name throws before anything is written; bodies follow each other with no
         * separator unless page is called.
         */
        public void print(String template, Map<String, String> values) throws IOException {
            Template tpl = RTFTemplate.this.templates.get(template);
            if (tpl == null) {
                throw new RuntimeException("Template \"" + template + "\" not found!");
            } else {
                tpl.write(output, values);
            }
            output.flush();
        }

        public void page() throws IOException {
            // \page
            output.write("\\page ".getBytes());
            output.flush();
        }

        /**
         * Writes the footer, then closes the output, including a stream that create opened from a
         * file.
         */
        public void close() throws IOException {
            InputStream input = RTFTemplate.this.footer.getStream();
            try {
                FileManager.copy(input, output);
            } finally {
                input.close();
            }
            output.close();
        }
    }

    /**
     * Demo: alternates two templates over 20 prints, reusing one map whose TEST value is
     * overwritten before each print.
     */
    public static void main(String[] args) throws Exception {

        RTFTemplate template = new RTFTemplate(true);

        template.addTemplate("1", "d:/temp1.rtf");
        template.addTemplate("2", "d:/temp2.rtf");

        Report report = template.create("d:/temp.rtf");
        try {
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < 20; i++) {
                map.put("TEST", "Value " + i);
                report.print((i % 2 == 0) ? "1" : "2", map);
            }
        } finally {
            report.close(); // finalize report
        }
    }
}
