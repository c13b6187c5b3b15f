/*
 * Copies environment variables into system properties once, when the class is first initialized.
 */
package com.altevel.utils;

import java.util.Map;

public final class SystemEnvironment {

	/**
	 * Calling this empty method forces class initialization, which runs the static block.
	 */
	public static void initialize() {
	}

	// copies environment variables into system properties as "environment.<lowercased name>"
	static {
		try {
			Map<String, String> map = System.getenv();
			for (String key : map.keySet()) {
				try {
					String value = map.get(key);
					key = key.toLowerCase();
					// Existing properties are kept, and names differing only in case map to one
					// property, so whichever is visited first wins.
					if (System.getProperty("environment." + key) == null) {
						System.setProperty("environment." + key, value);
					}
				} catch (Throwable e) {
				}
			}
		} catch (Throwable e) {
		}
	}
}
