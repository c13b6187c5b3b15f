/*
 * Parses a string into a Date with a SimpleDateFormat pattern, which is either passed per call or
 * set once per instance. Text that does not match gives null instead of an exception.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class StringDateConvertor implements DataConvertor<String, Date> {

    private static final StringDateConvertor instance = new StringDateConvertor();

    public static StringDateConvertor getInstance() {

        return instance;
    }

    private final String defaultFormat;

    public StringDateConvertor() {

        this("dd.MM.yyyy");
    }

    public StringDateConvertor(final String defaultFormat) {

        this.defaultFormat = defaultFormat;
    }

    @Override
    public Date convert(final String value) {

        return convert(value, defaultFormat);
    }

    @Override
    public Date convert(final String value, final String options) {

        // The formatter is built per call and is lenient by default, so a day 32 rolls over into
        // the next month instead of failing.
        final SimpleDateFormat format = new SimpleDateFormat(options);
        try {

            return format.parse(value);

        } catch (final ParseException e) {

            // Callers must check for null, because unparsable text does not raise an error.
            return null;
        }
    }
}
