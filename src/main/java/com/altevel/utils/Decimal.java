/*
 * Converts between decimal text and doubles, and between amounts and integer cents. Parsing either
 * takes an explicit decimal separator or infers it from the single non-digit in the text.
 * Formatting goes through DecimalFormat with '.' as separator unless another is given, and the
 * min/max overload trims trailing zeros from a fixed-width pattern.
 */
package com.altevel.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Decimal {
    public static final String NUMS = "0123456789";

    /**
     * Any parse failure is rethrown as NumberFormatException carrying the input text.
     */
    public static double getDoubleValue(String s, char separator) throws NumberFormatException {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(separator);
        DecimalFormat format = new DecimalFormat("#.#", symbols);
        try {
            return format.parse(s).doubleValue();
        } catch(Exception e) {
            throw new NumberFormatException(s);
        }
    }

    /**
     * Expects at least one character after trimming. The scan skips an optional leading minus and
     * takes the only non-digit as the separator: "-12,5" gives ',' and -12.5, "1.2.3" throws, and
     * "42" falls back to '.'.
     */
    public static double getDoubleValue(String s) throws NumberFormatException {
        s = s.trim();
        int sIndex = -1;
        for(int i = (s.charAt(0)=='-') ? 1 : 0; i<s.length(); i++) {
            int index = NUMS.indexOf(s.charAt(i));
            if(index ==-1) {
                if(sIndex != -1) {
                    throw new NumberFormatException(s);
                }
                sIndex = i;
            }
        }

        if(sIndex ==-1) {
            return getDoubleValue(s, '.');
        }
        return getDoubleValue(s, s.charAt(sIndex));
    }

    public static String toString(double v) {
        return toString(v, "0.00");
    }

    private static String alls = "0.0000000000";
    /**
     * Formats with max fraction digits and then strips zeros down to min: (1.5, 1, 3) uses
     * "0.000", gives "1.500" and trims to "1.5", while (2.0, 0, 2) gives "2.00", then "2." and
     * finally "2".
     */
    public static String toString(double v, int min, int max) {
        String pattern = alls.substring(0, max+2);
        String value = toString(v, pattern);
        int pos = value.indexOf('.')+1;

        while(value.charAt(value.length()-1)=='0' && value.length()-pos > min) {
            value = value.substring(0, value.length()-1);
        }
        if(value.charAt(value.length()-1)=='.')
            value = value.substring(0, value.length()-1);
        return value;
    }
    public static String toString(double v, int max) {
        return toString(v, 0, max);
    }
    public static String toString(double v, String pattern) {
        return toString(v, pattern, '.');
    }
    public static String toString(double v, String pattern, char separator) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(separator);
        DecimalFormat format = new DecimalFormat(pattern, symbols);
        return format.format(v);
    }
    /**
     * Rounds the absolute value and restores the sign; the fraction must exceed 0.5 to round up:
     * 1.237 becomes 124, -1.237 becomes -124, 0.125 becomes 12.
     */
    public static int toCents(double v) {
        int x = v<0 ? -1 : 1;
        v = Math.abs(v);
        double a = v*100;
        int b = (int)a;
        if(a-b > 0.5) b++;
        return x*b;
    }
    /**
     * Same rounding as toCents, kept in a long for amounts past the int range.
     */
    public static long toLongCents(double v) {
        int x = v<0 ? -1 : 1;
        v = Math.abs(v);
        double a = v*100;
        long b = (long)a;
        if(a-b > 0.5) b++;
        return x*b;
    }
    /**
     * 123 cents gives 1.23.
     */
    public static double fromCents(int v) {
        return v/100.0;
    }
    public static double fromCents(long v) {
        return v/100.0;
    }
}
