/*
 * Formats Date values as text with SimpleDateFormat, using a pattern passed per call or a default
 * pattern fixed at construction, which is dd.MM.yyyy for the no-argument constructor and the
 * shared instance.
 */
package com.altevel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateStringConvertor implements DataConvertor<Date, String> {
    private static final DateStringConvertor instance = new DateStringConvertor();
    public static DateStringConvertor getInstance() {
        return instance;
    }
    private final String defaultFormat;

    public DateStringConvertor() {
        this("dd.MM.yyyy");
    }
    public DateStringConvertor(String defaultFormat) {
        this.defaultFormat = defaultFormat;
    }
    public String convert(Date value) {
        return convert(value, defaultFormat);
    }
    public String convert(Date value, String options) {
        // Null dates map to null; the formatter is built per call, so the pattern string is the
        // only instance state.
        if(value ==null) return null;
        SimpleDateFormat format = new SimpleDateFormat(options);
        return format.format(value);
    }
}
