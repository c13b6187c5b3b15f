/*
 * Copies a folder tree into a second tree, re-encoding text sources from windows-1251 to UTF-8 on
 * the way. encode mirrors the folders and skips hidden entries. For each file, check decides
 * whether to convert: the extension must be java, jsp, js or properties, and reading the file as
 * UTF-8 must give a character at or above 0xFFFD. Other files are copied byte for byte.
 */
package com.altevel.utils.io;

import com.altevel.utils.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Win1251Encoder {

    public static void main(final String[] args) throws Exception {

        // A fixed source and target folder for a one-off run.
        encode(new File("D:\\Projects\\Sigma\\PC"), new File("D:\\Projects\\Sigma\\PC.UTF"));
    }

    public static void encode(final File src, final File dst) throws Exception {

        // Folders are created before copying, so every nested file has a parent to land in.
        dst.mkdirs();
        for (final File file  : src.listFiles()) {

            if (!file.isHidden()) {

                if (file.isDirectory()) encode(file, new File(dst, file.getName()));
                else file(file, new File(dst, file.getName()));
            }
        }
    }

    private static void file(final File input, final File output) throws Exception {

        if (check(input)) {

            System.out.println(output.getAbsolutePath());
            final FileInputStream in = new FileInputStream(input);
            try {

                final InputStreamReader reader = new InputStreamReader(in, "windows-1251");
                final FileOutputStream out = new FileOutputStream(output);
                try {

                    final OutputStreamWriter writer = new OutputStreamWriter(out, "utf-8");
                    final char[] c = new char[1024];
                    int v;
                    while ((v = reader.read(c)) > -1) writer.write(c, 0, v);
                    // The writer is flushed by hand because only the byte stream is closed below,
                    // and unflushed characters held by the encoder would otherwise be lost.
                    writer.flush();

                } finally {

                    out.close();
                }

            } finally {

                in.close();
            }

        } else FileManager.copy(input, output);
    }

    private static final Set<String> exts = new HashSet<String>(Arrays.asList(new String[] {
        "java", "jsp", "js", "properties"
    }));

    private static boolean check(final File file) throws Exception {

        boolean r = false;
        // Any other extension is never decoded and is copied unchanged.
        if (!exts.contains(FileManager.getExtention(file))) return false;
        final FileInputStream in = new FileInputStream(file);
        try {

            final InputStreamReader reader = new InputStreamReader(in, "utf-8");
            int v;
            while (true) {

                v = reader.read();
                if (v == -1) break;
                else if (v >= 0xFFFD) {

                    r = true;
                    break;
                }
            }

        } finally {

            in.close();
        }
        return r;
    }
}
