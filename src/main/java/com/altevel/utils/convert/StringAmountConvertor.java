/*
 * Turns a decimal string into an integer count of hundredths, the reverse of
 * AmountStringConvertor.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;
import com.altevel.utils.Decimal;

public class StringAmountConvertor implements DataConvertor<String, Integer> {

    @Override
    public Integer convert(final String value) {

        return convert(value, ".");
    }

    @Override
    public Integer convert(final String value, final String options) {

        // The first options character is the separator. If Decimal yields 12.05, scaling and
        // rounding give 1205.
        return (int) Math.round(100 * Decimal.getDoubleValue(value, ((options == null)? '.' : options.charAt(0))));
    }
}
