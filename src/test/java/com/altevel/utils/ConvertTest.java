/*
 * Checks conversions between dates and text, decimal strings and doubles, cent amounts and
 * strings, and numbers with optional formats. Dates are built with GregorianCalendar in the
 * default time zone, so expected values follow whichever zone the test runs in.
 */
package com.altevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.altevel.utils.convert.AmountStringConvertor;
import com.altevel.utils.convert.NumberStringConvertor;
import com.altevel.utils.convert.StringAmountConvertor;
import com.altevel.utils.convert.StringDoubleConvertor;
import com.altevel.utils.convert.StringIntegerConvertor;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class ConvertTest {

    @Test
    public void datesBothWays() {
        // 14:30 local time on 5 March 2024; the default date format keeps only day, month and
        // year.
        Date date = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30).getTime();
        assertEquals("05.03.2024", DateString.convert(date));
        assertEquals(date, DateString.convert("05.03.2024 14:30", "dd.MM.yyyy HH:mm"));
        // Text that does not parse yields null instead of an exception, and a null date converts
        // to null.
        assertNull(DateString.convert("not a date"));
        assertNull(DateStringConvertor.getInstance().convert(null));
        assertEquals("2024-03-05", new com.altevel.utils.convert.DateStringConvertor("yyyy-MM-dd").convert(date));
        assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 5).getTime(),
                com.altevel.utils.convert.StringDateConvertor.getInstance().convert("05.03.2024"));
        // The single-argument constructor takes the pattern, and a mismatch again gives null.
        assertNull(new StringDateConvertor("yyyy").convert("x"));
    }

    @Test
    public void decimals() {
        // A comma is read as the decimal point and surrounding spaces are trimmed, but a grouping
        // separator makes parsing fail.
        assertEquals(1.5, Decimal.getDoubleValue("1,5"), 0);
        assertEquals(-1.5, Decimal.getDoubleValue(" -1.5 "), 0);
        try {
            Decimal.getDoubleValue("1,000.5");
            fail();
        } catch (NumberFormatException expected) {
        }
        // The two ints act as minimum and maximum fraction digits: 1.5 with 0 and 3 prints "1.5",
        // with 2 and 3 pads to "1.50", and 2.0 prints with no fraction.
        assertEquals("1.5", Decimal.toString(1.5, 0, 3));
        assertEquals("1.50", Decimal.toString(1.5, 2, 3));
        assertEquals("2", Decimal.toString(2.0, 3));
        // 0.125 gives 12 cents and -0.126 gives -13, so the cases are checked with these exact
        // rounding results.
        assertEquals(12, Decimal.toCents(0.125));
        assertEquals(-13, Decimal.toCents(-0.126));
        assertEquals(1.25, Decimal.fromCents(125L), 0);
    }

    @Test
    public void amountsAndNumbers() {
        AmountStringConvertor amount = new AmountStringConvertor();
        // Amounts are ints in cents: 1234 prints "12.34" and -5 keeps its sign as "-0.05"; the
        // second argument replaces the separator.
        assertEquals("12.34", amount.convert(1234));
        assertEquals("-0.05", amount.convert(-5));
        assertEquals("-12,05", amount.convert(-1205, ","));
        assertEquals(Integer.valueOf(-5), new StringAmountConvertor().convert(amount.convert(-5)));
        assertEquals(Integer.valueOf(1234), new StringAmountConvertor().convert("12,34", ","));
        // The default format drops the fraction without rounding up, so 3.9 prints "3"; an
        // explicit pattern keeps two digits.
        assertEquals("3", NumberStringConvertor.getInstance().convert(3.9));
        assertEquals("3.90", NumberStringConvertor.getInstance().convert(3.9, "0.00"));
        // The class name argument picks the boxed result type, here Long; without it the result is
        // an Integer.
        assertEquals(Long.valueOf(7), StringIntegerConvertor.getInstance().convert("7", "java.lang.Long"));
        assertEquals(Integer.valueOf(7), StringIntegerConvertor.getInstance().convert("7"));
        assertEquals(2.5, StringDoubleConvertor.getInstance().convert("2,5", ","), 0);
    }
}
