/*
 * Turns a Number into a String. Without options the value is cut to a whole number, and with
 * options the formatting is passed to Decimal.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;
import com.altevel.utils.Decimal;

public class NumberStringConvertor implements DataConvertor<Number, String> {

    private static final NumberStringConvertor instance = new NumberStringConvertor();

    public static NumberStringConvertor getInstance() {

        return instance;
    }

    @Override
    public String convert(final Number value) {

        return convert(value, null);
    }

    @Override
    public String convert(final Number value, final String options) {

        if (value == null) return null;
        // longValue drops the fraction, so 2.9 becomes "2".
        if (options == null) return Long.toString(value.longValue());
        return Decimal.toString(value.doubleValue(), options);
    }
}
