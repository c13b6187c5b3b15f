/*
 * Round-trip check for the custom object streams: reads a fixed local file into bytes, writes a
 * Test holding them through ObjectOutputStream, reads it back through ObjectInputStream and prints
 * whether the bytes match.
 */
package com.altevel.utils.serialize.java;

import com.altevel.utils.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.Serializable;

public class Test implements Serializable {

    private final byte[] data;

    public Test(byte[] data) {
        this.data = data;
    }

    /**
     * Lengths are compared first so the loop stays in range; the first differing index is printed
     * before returning false.
     */
    private static boolean equals(byte[] a, byte[] b) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < a.length; i++)
            if (a[i] != b[i]) {
                System.out.println("ERROR:" + i);
                return false;
            }
        return true;
    }

    public static void main(String... args) throws Exception {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileInputStream file = new FileInputStream("D:/ASCIP.log");

        try {
            FileManager.copy(file, out);
        } finally {
            file.close();
        }
        out.close();

        byte[] bytes = out.toByteArray();

        out = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(out);
        // With the built-in prefix list, Test's class name matches no prefix, so it travels as an
        // UnknownObject byte blob.
        oout.writeObject(new Test(bytes));

        oout.close();
        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        ObjectInputStream oin = new ObjectInputStream(in);
        Test v = (Test) oin.readObject();

        System.out.println(equals(bytes, v.data));
    }
}
