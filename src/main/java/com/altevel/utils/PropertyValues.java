/*
 * Exposes a java.util.Properties object through the AbstractValues interface, reading keys and
 * values straight from the wrapped object, which is kept rather than copied and can be returned as
 * is.
 */
package com.altevel.utils;

import java.util.Enumeration;
import java.util.Set;

public class PropertyValues extends AbstractValues<String> {

	private final java.util.Properties properties;

	public PropertyValues(java.util.Properties properties) {
		this.properties = properties;
	}

	@Override
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	@Override
	public Set<String> keySet() {
		return properties.stringPropertyNames();
	}

	public java.util.Properties getProperties() {
		return properties;
	}

	/**
	 * Builds an independent view of every key that starts with the prefix, with the prefix cut
	 * off; e.g. prefix "db." turns "db.url" into "url", and a key equal to the prefix becomes "".
	 */
	@Override
	public AbstractValues<String> getSubValues(String key) {
		java.util.Properties properties = new java.util.Properties();
		Enumeration<String> en = (Enumeration<String>) this.properties.propertyNames();
		while (en.hasMoreElements()) {
			String k = en.nextElement();
			if (k.startsWith(key)) {
				properties.setProperty(k.substring(key.length()), this.properties.getProperty(k));
			}
		}
		return new PropertyValues(properties);
	}
}
