/*
 * Repairs mis-decoded property text: from one key whose correct value is known, it finds the
 * charset pair that turns the stored value into that value, then passes every name and value of
 * the source through the same pair into a new Properties object.
 */
package com.altevel.utils;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

public class PropertyEncoder {

	public static String[] encodings = new String[] {null, "ISO-8859-1", "UTF-8", "windows-1251", "cp866"};

	/**
	 * enc[0] is the charset used to turn the text back into bytes and enc[1] the charset used to
	 * decode them again; null in either slot means the platform default charset.
	 */
	private static String encode(String src, String[] enc) throws UnsupportedEncodingException {
		byte[] bytes = enc[0] == null ? src.getBytes() : src.getBytes(enc[0]);
		return enc[1] == null ? new String(bytes) : new String(bytes, enc[1]);
	}

	private static String[] getEncoding(String expected, String source) throws UnsupportedEncodingException {
		// tries every pair of source/target encodings until re-encoding the source yields the expected text
		String[] res = new String[3];
		for (String outer : encodings) {
			res[0] = outer;
			for (String inner : encodings) {
				res[1] = inner;
				String decoded = encode(source, res);
				// The outer loop picks the byte charset and the inner one the decoding charset, so
				// the first matching pair in the order of encodings wins; e.g. UTF-8 text that was
				// read as ISO-8859-1 is restored by the pair ("ISO-8859-1", "UTF-8").
				if (decoded.equals(expected)) return res;
			}
		}
		throw new UnsupportedEncodingException("Unknown encoding");
	}

	public static java.util.Properties encode(java.util.Properties src, String key, String value) {
		try {
			java.util.Properties dst = new java.util.Properties();
			String original = src.getProperty(key);
			String[] enc = getEncoding(value, original);
			Enumeration en = src.propertyNames();
			while (en.hasMoreElements()) {
				String name = en.nextElement().toString();
				String val = src.getProperty(name);
				name = encode(name, enc);
				val = encode(val, enc);
				dst.setProperty(name, val);
			}
			return dst;
		} catch (UnsupportedEncodingException e) {
			// When no pair reproduces the expected value, the checked exception is rethrown
			// unchecked, keeping only its message.
			throw new RuntimeException(e.getMessage());
		}
	}
}
