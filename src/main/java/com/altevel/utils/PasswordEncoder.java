package com.altevel.utils;

import java.io.IOException;
import java.util.Arrays;

import java.util.Base64;

/**
 * Кодировщик паролей
 */
public class PasswordEncoder {
  private static final int SIZE = 48;

  private final int[] code;

  /**
   * CТатический конструктор
   *
   * @param phrase ключевая фраза для шифрования
   * @return кодировщик
   */
  public static PasswordEncoder getInstance(String phrase) {
    if (phrase.length() < 8) throw new RuntimeException("length of secret phrase must be 8 or more");
    int[] code = new int[SIZE];
    int[] p = getBytes(phrase);
    for (int i = 0; i < SIZE; i++) {
      code[i] = (p[i % p.length] * p[p.length - 1 - i / p.length]) % 256;
    }
    return new PasswordEncoder(code);
  }

  private PasswordEncoder(int[] code) {
    this.code = code;
  }

  /**
   * Закодировать пароль
   *
   * @param password пароль
   * @return зашифрованный пароль
   */
  public String encrypt(String password) {
    int[] b = getBytes(password);
    // the password is masked by as many random bytes beside it
    if (b.length > SIZE / 2) throw new RuntimeException("length of password must be " + SIZE / 2 + " bytes or less");
    int start = 0;
    int[] code = null;
    for (; start == 0; ) {
      code = new int[SIZE - b.length];
      for (int i = 0; i < code.length; i++) code[i] = (int) (256 * Math.random());
      start = startOf(b, code[0]);
    }
    for (int i = 0; i < b.length; i++) b[i] ^= code[i];

    int[] a = new int[SIZE];
    System.arraycopy(code, 0, a, 0, start);
    System.arraycopy(b, 0, a, start, b.length);
    System.arraycopy(code, start, a, start + b.length, code.length - start);

    byte[] v = new byte[SIZE];
    for (int i = 0; i < v.length; i++) v[i] = (byte) (a[i] ^ this.code[i]);

    return Base64.getEncoder().encodeToString(v);
  }

  /**
   * Проверка пароля
   *
   * @param password пароль
   * @param encrypt  закодированный пароль
   * @return true - если пароли совпадают
   */
  public boolean validate(String password, String encrypt) {
    int[] b = getBytes(password);
    if (b.length > SIZE / 2) return false;
    byte[] b64;
    try {
      b64 = Base64.getMimeDecoder().decode(encrypt);
    } catch (IllegalArgumentException e) {
      return false;
    }
    if (b64.length < SIZE) return false;

    int[] enc = new int[SIZE];
    for (int i = 0; i < enc.length; i++) enc[i] = (b64[i] < 0 ? (256 + b64[i]) : b64[i]) ^ code[i];

    int start = startOf(b, enc[0]);
    int[] a = new int[b.length];
    int[] c = new int[SIZE - b.length];
    System.arraycopy(enc, start, a, 0, a.length);
    System.arraycopy(enc, 0, c, 0, start);
    System.arraycopy(enc, start + a.length, c, start, c.length - start);
    for (int i = 0; i < b.length; i++) b[i] ^= c[i];

    return Arrays.equals(a, b);
  }

  /**
   * The start of the password inside the random code, at most the code's length: below 32, less
   * for a password longer than 17 bytes.
   */
  private int startOf(int[] b, int code) {
    int start = code;
    for (int a : b) start += a;
    return start % Math.min(32, SIZE - b.length + 1);
  }

  private static int[] getBytes(String s) {
    byte[] b = s.getBytes();
    int[] v = new int[b.length];
    for (int i = 0; i < b.length; i++) v[i] = b[i] < 0 ? (256 + b[i]) : b[i];
    return v;
  }
}
