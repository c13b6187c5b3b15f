/*
 * Stores properties as one line per entry: the key and value, each as UTF-8 bytes in hex, joined
 * by '='. Hex digits never contain '=' or line breaks, so a line splits back into exactly one key
 * and one value. The text written is plain ASCII, so the default-charset writers and readers used
 * here do not change it.
 */
package com.altevel.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class HEXPropertyCoder {

    /**
     * Each byte becomes two lowercase hex digits; "A" is 0x41 and gives "41".
     */
    private static String encode(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        StringBuilder str = new StringBuilder();
        for (byte b : bytes) {
            // Maps a signed byte to 0..255: byte -61 becomes 195, written as "c3".
            int v = b < 0 ? 256 + b : b;
            // Pads single-digit values, so 10 gives "0a" rather than "a", keeping every byte two
            // characters wide.
            if (v < 16) {
                str.append(0);
            }
            str.append(Integer.toHexString(v));
        }
        return str.toString();
    }

    /**
     * Reads the string two characters at a time; with an odd length, the last character is ignored
     * because length / 2 rounds down.
     */
    private static String decode(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void store(Properties properties, OutputStream out) throws IOException {
        store(properties, new PrintWriter(out));
    }

    public static void store(Properties properties, PrintWriter out) throws IOException {
        // Only entries whose key and value are both Strings are written.
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            out.print(encode(key));
            out.print("=");
            out.println(encode(value));
        }
        out.flush();
    }

    public static Properties load(InputStream in) throws IOException {
        return load(new InputStreamReader(in));
    }

    public static Properties load(Reader reader) throws IOException {
        LineNumberReader in = new LineNumberReader(reader);
        Properties properties = new Properties();
        String s;
        while ((s = in.readLine()) != null) {
            // Blank or whitespace-only lines are skipped.
            if ((s = s.trim()).length() > 0) {
                // keep the trailing empty part so that empty values survive the split
                String[] a = s.split("=", -1);
                properties.setProperty(decode(a[0]), decode(a[1]));
            }
        }
        return properties;
    }
}
