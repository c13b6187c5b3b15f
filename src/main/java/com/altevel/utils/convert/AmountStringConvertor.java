/*
 * Formats an integer count of hundredths as a decimal string, using the options string as the
 * separator.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;

public class AmountStringConvertor implements DataConvertor<Integer, String> {

    @Override
    public String convert(final Integer value) {

        return convert(value, ".");
    }

    @Override
    public String convert(final Integer value, final String options) {

        // fractional part always has two digits
        final int cents = Math.abs(value % 100);
        // Example: -50 gives cents 50 and value/100 of 0, so the sign is added by hand, giving
        // "-0.50". 1205 gives "12.05".
        return (value < 0 && value > -100 ? "-" : "") + (value / 100) + options + (cents < 10 ? "0" : "") + cents;
    }
}
