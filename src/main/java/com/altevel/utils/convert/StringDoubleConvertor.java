/*
 * Parses a decimal string into a Double through Decimal, using the first options character as the
 * separator and '.' when options is null.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;
import com.altevel.utils.Decimal;

public class StringDoubleConvertor implements DataConvertor<String, Double> {

    private static final StringDoubleConvertor instance = new StringDoubleConvertor();

    public static StringDoubleConvertor getInstance() {

        return instance;
    }

    @Override
    public Double convert(final String value) {

        // Null options select '.' as the separator.
        return convert(value, null);
    }

    @Override
    public Double convert(final String value, final String options) {

        return Decimal.getDoubleValue(value, ((options == null)? '.' : options.charAt(0)));
    }
}
