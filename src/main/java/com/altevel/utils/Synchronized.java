/*
 * Clears a collection or map while holding its own monitor, so code synchronizing on the same
 * object never overlaps the clear.
 */
package com.altevel.utils;

import java.util.Collection;
import java.util.Map;

public class Synchronized {

	public static void clear(Collection collection) {
		synchronized (collection) {
			collection.clear();
		}
	}

	public static void clear(Map map) {
		synchronized (map) {
			map.clear();
		}
	}
}
