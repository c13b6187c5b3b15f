/*
 * Formats a Date with a SimpleDateFormat pattern, which is either passed per call or set once per
 * instance. The default pattern is day.month.four-digit year.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;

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

    public DateStringConvertor(final String defaultFormat) {

        this.defaultFormat = defaultFormat;
    }

    @Override
    public String convert(final Date value) {

        return convert(value, defaultFormat);
    }

    @Override
    public String convert(final Date value, final String options) {

        // A new formatter is built on every call, so the shared instance keeps no mutable
        // formatter between threads.
        final SimpleDateFormat format = new SimpleDateFormat(options);
        return format.format(value);
    }
}
