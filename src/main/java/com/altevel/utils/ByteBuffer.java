/*
 * Growable byte array: add appends, growing capacity by the fixed step set at construction; eject
 * removes bytes from the front, indexOf searches the filled part and getValue copies it out.
 */
package com.altevel.utils;

import java.io.Serializable;

public class ByteBuffer implements Serializable{

  private final int append;
  private byte[] value;
  private int size;

  public ByteBuffer() { this(64); }

  public ByteBuffer(int append) {
    if (append < 16) throw new RuntimeException("Append size must be over 16");
    this.append = append;
    value = new byte[append];
    size = 0;
  }

  /**
   * Grows by the step: with step 16, adding the 17th byte enlarges capacity from 16 to 32.
   */
  private void append() {
    byte[] value = new byte[this.value.length + append];
    System.arraycopy(this.value, 0, value, 0, this.value.length);
    this.value = value;
  }

  public void add(byte... bytes) {
    for (byte item : bytes) {
      if (size == value.length) append();
      value[size++] = item;
    }
  }

  public void add(int octet) { add(new byte[] {(byte)octet}); }

  /**
   * Removes and returns the first count bytes, moving the rest to the front; asking for more than
   * size throws.
   */
  public byte[] eject(int count) {
    if (count > size)
      throw new RuntimeException("Eject with "+count+" and list.n "+size);
    byte[] result = new byte[count];
    System.arraycopy(value, 0, result, 0, count);
    byte[] rest = new byte[value.length];
    size -= count;
    System.arraycopy(value, count, rest, 0, size);
    value = rest;
    return result;
  }

  /**
   * Naive search of the filled part for the first match; an empty pattern matches at 0, and one
   * longer than the content gives -1.
   */
  public int indexOf(byte... pattern) {
    for (int i = 0; i < size - pattern.length + 1; i++) {
      boolean ok = true;
      for (int j = 0; j < pattern.length && ok; ok = pattern[j] == value[i + j], j++);
      if (ok) return i;
    }
    return -1;
  }

  public int size() { return size; }

  public byte[] getValue() {
    byte[] result = new byte[size];
    System.arraycopy(value, 0, result, 0, result.length);
    return result;
  }

}
