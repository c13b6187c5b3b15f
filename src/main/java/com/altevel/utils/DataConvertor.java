/*
 * Converts an S into a D, with or without a format string.
 */
package com.altevel.utils;

public interface DataConvertor<S, D> {
  D convert(S source);
  D convert(S source, String format);
}
