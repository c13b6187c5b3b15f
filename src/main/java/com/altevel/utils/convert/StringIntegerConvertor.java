/*
 * Parses a string into a Number whose class is named by options; that class must have a public
 * constructor taking a String.
 */
package com.altevel.utils.convert;

import com.altevel.utils.DataConvertor;

@SuppressWarnings("unchecked")
public class StringIntegerConvertor implements DataConvertor<String, Number> {

    private static final StringIntegerConvertor instance = new StringIntegerConvertor();

    public static StringIntegerConvertor getInstance() {

        return instance;
    }

    @Override
    public Number convert(final String value) {

        return convert(value, "int");
    }

    @Override
    public Number convert(final String value, final String options) {

        try {

            // Options must be a fully qualified class name such as "java.lang.Long".
            final String className = (options == null)? "int" : options;
            // "int" is not a name Class.forName can load, so the default path always goes through
            // the catch below.
            final Class clazz = Class.forName(className);
            return (Number) clazz.getConstructor(String.class).newInstance(value);

        } catch(final Exception e) {

            // A fallback for any failure, including a bad number for the chosen class. Text that
            // is not an integer then throws NumberFormatException from here.
            return new Integer(value);
        }
    }
}
