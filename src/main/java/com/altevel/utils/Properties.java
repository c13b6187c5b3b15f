/*
 * A java.util.Properties that can load a file by itself, opening and closing the stream around the
 * inherited load.
 */
package com.altevel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * java.util.Properties that loads straight from a file.
 */
public class Properties extends java.util.Properties {

    public void load(final File file) throws IOException {

        final InputStream in = new FileInputStream(file);
        try {
            // The inherited stream load reads ISO-8859-1 with backslash escapes, and the finally
            // closes the file even when parsing fails.
            load(in);
        } finally {
            in.close();
        }
    }
}
