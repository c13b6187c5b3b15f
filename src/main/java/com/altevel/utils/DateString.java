/*
 * Static front for converting between Date and String through two converters created once in the
 * static block and shared by every caller; the format overloads pass a format string through, the
 * others call the single-argument convert.
 */
package com.altevel.utils;

import java.util.Date;

public class DateString {

  private static final DataConvertor<Date, String> date2string;
  private static final DataConvertor<String, Date> string2date;

  static {
    date2string = new DateStringConvertor();
    string2date = new StringDateConvertor();
  }

  public static DataConvertor<Date, String> getDate2StringConvertor()
  { return date2string; }

  public static DataConvertor<String, Date> getString2DateConvertor()
  { return string2date; }

  public static String convert(Date date)
  { return date2string.convert(date); }

  public static String convert(Date date, String format)
  { return date2string.convert(date, format); }

  public static Date convert(String value)
  { return string2date.convert(value); }

  public static Date convert(String value, String format)
  { return string2date.convert(value, format); }
}
