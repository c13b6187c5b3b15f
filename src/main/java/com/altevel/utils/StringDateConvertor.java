/*
 * Parses strings into dates with a SimpleDateFormat pattern, either the one given to the
 * constructor or one passed per call; the shared instance uses "dd.MM.yyyy".
 */
package com.altevel.utils;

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

	public StringDateConvertor(String defaultFormat) {
		this.defaultFormat = defaultFormat;
	}

	@Override
	public Date convert(String value) {
		return convert(value, defaultFormat);
	}

	@Override
	public Date convert(String value, String options) {
		// A new formatter per call keeps calls independent; text the pattern cannot parse yields
		// null instead of an exception.
		SimpleDateFormat format = new SimpleDateFormat(options);
		try {
			return format.parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
