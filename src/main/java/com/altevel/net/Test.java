/*
 * Round-trip demo: writes a string and an integer, prints their hex-encoded form, then encodes it
 * to bytes, loads it back and reads both values.
 */
package com.altevel.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class Test {

    public static void main(String[] args) throws Exception {
        // No addDefinition calls are needed, because only scalar values are written.
        ObjectPropertyConverter converter = new ObjectPropertyConverter();

        ObjectPropertyWriter writer = converter.getObjectWriter();

        writer.write("string", "hello world");
        writer.write("integer", 10);

        Properties properties = writer.toProperties();
        // The same hex lines that go to the byte buffer below are printed here.
        HEXPropertyCoder.store(properties, System.out);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HEXPropertyCoder.store(properties, out);
        out.close();

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());

        properties = HEXPropertyCoder.load(in);
        ObjectPropertyReader reader = converter.getObjectReader(properties);
        in.close();

        System.out.println("");
        // Prints "hello world" and then 10, read back from the decoded properties.
        System.out.println(reader.read("string"));
        System.out.println(reader.read("integer"));
    }
}
