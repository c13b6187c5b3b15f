/*
 * Copies an RTF stream while replacing bookmarked spans with values. For each {\*\bkmkstart NAME}
 * group whose NAME is a map key, the escaped value is written and everything through the next
 * {\*\bkmkend ...} group is dropped. Other bytes, including bookmarks that are not in the map,
 * pass through unchanged. The work is done in a buffer refilled to 512 bytes by read.
 */
package com.altevel.rtf;

import com.altevel.utils.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class RTFBookMarkResolver {

    private static final byte[] BEGIN = "{\\*\\bkmkstart".getBytes();
    private static final byte[] FINISH = "{\\*\\bkmkend".getBytes();
    private static final byte GROUP_END = "}".getBytes()[0];

    /**
     * The input is not closed here; the output is flushed but left open.
     */
    public static void execute(InputStream input, OutputStream output, Map<String, String> bookmarks) throws IOException {
        ByteBuffer buffer = new ByteBuffer();
        boolean eof = read(input, buffer);

        while (buffer.size() > 0) {
            int index = buffer.indexOf(BEGIN);
            if (index == -1) {
                output.write(buffer.eject(Math.min(64, buffer.size())));
            } else {
                output.write(buffer.eject(index));

                if (!eof) {
                    eof = read(input, buffer);
                }

                // The start group must close within the refilled buffer, or parsing fails.
                index = buffer.indexOf(GROUP_END);
                if (index == -1) {
                    throw new IOException("Error of parsing rtf file");
                } else {
                    byte[] b = buffer.eject(index + 1);
                    String name = new String(b);
                    // For example, the group {\*\bkmkstart FAMILY} loses the prefix and the
                    // closing brace, leaving " FAMILY", which is trimmed to FAMILY.
                    name = name.substring(BEGIN.length, name.length() - 1).trim();
                    if (bookmarks.containsKey(name)) {
                        String value = bookmarks.get(name);
                        if (value == null) {
                            value = "";
                        }
                        output.write(toRTF(value).getBytes());
                        // The first end group is taken whatever its name, so nested or overlapping
                        // bookmarks end at the earliest bkmkend.
                        index = buffer.indexOf(FINISH);
                        while (index == -1) {
                            // Until the end marker shows up, 64 bytes at a time are dropped while
                            // the buffer is refilled; reaching end of stream without it is an
                            // error.
                            buffer.eject(64);
                            if (eof) {
                                break;
                            } else {
                                eof = read(input, buffer);
                            }
                            index = buffer.indexOf(FINISH);
                        }
                        if (index == -1) {
                            throw new IOException("Error of parsing rtf file");
                        }
                        buffer.eject(index);

                        index = buffer.indexOf(GROUP_END);
                        if (index == -1) {
                            System.err.write(buffer.getValue());
                            System.err.println();
                            throw new IOException("Error of parsing rtf file");
                        }
                        buffer.eject(index + 1);
                    } else {
                        output.write(b);
                    }
                }
            }
            if (!eof) {
                eof = read(input, buffer);
            }
        }
        output.write(buffer.getValue());
        output.flush();
    }

    private static String toRTF(String unicode) {
        String output = "";

        char[] ca = unicode.toCharArray();

        for (int i = 0; i < ca.length; i++) {
            char a = ca[i];

            if (a > (char) 127) {
                output += String.format("\\uc1\\u%d?", (int) a);
            } else if (a == '\\') {
                output += "\\\\";
            } else if (a == '{' || a == '}') {
                output += "\\" + a;
            } else {
                output += a;
            }
        }

        return output;
    }

    /**
     * Returns true once the stream has ended; a full 512-byte buffer returns false without
     * reading.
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

}
