/*
 * Parses command-line arguments into option keys, each mapped to a list of values. An argument
 * starting with "-" names a key and takes the next argument as its value unless that one also
 * starts with "-"; a key with no value is a flag with an empty list. Plain arguments are collected
 * under the key "".
 */
package com.altevel.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RuntimeParameters {

	private final Map<String, List<String>> map = new HashMap<>();

	public static RuntimeParameters getRuntimeParameters(String[] args) {
		return new RuntimeParameters(args);
	}

	/**
	 * e.g. {"-v", "-o", "x", "-o", "y", "a"} gives v → [], o → [x, y] and "" → [a]; "--name"
	 * yields the key "-name".
	 */
	private RuntimeParameters(String[] args) {
		List<String> common = new ArrayList<>();
		for (int i = 0; i < args.length;) {
			if (args[i].startsWith("-")) {
				if (args[i].equals("-"))
					throw new RuntimeException("Unknown option \"-\"");
				String key = args[i].substring(1);
				if (i + 1 == args.length || args[i + 1].startsWith("-")) {
					// A flag that repeats a key which already has values keeps those values.
					if (!map.containsKey(key))
						map.put(key, new ArrayList<String>());
					i++;
				} else {
					List<String> values = map.get(key);
					if (values == null)
						values = new ArrayList<>();
					values.add(args[i + 1]);
					map.put(key, values);
					i += 2;
				}
			} else {
				common.add(args[i]);
				i++;
			}
		}
		if (!common.isEmpty()) {
			map.put("", common);
		}
	}

	public String[] getValues() {
		return getValues("");
	}

	public String[] getValues(String key) {
		List<String> list = map.get(key);
		return list == null ? null : list.toArray(new String[list.size()]);
	}

	public String getValue() {
		return getValue("");
	}

	public String getValue(String key) {
		String[] values = getValues(key);
		// Returns only the first value, and null for flags and unknown keys alike.
		return values == null ? null : values.length == 0 ? null : values[0];
	}

	public Set<String> getFlags() {
		Set<String> set = new HashSet<>();
		for (Map.Entry<String, List<String>> entry : map.entrySet()) {
			if (!("".equals(entry.getKey())) && entry.getValue().isEmpty()) {
				set.add(entry.getKey());
			}
		}
		return set;
	}

	public Set<String> getKeys() {
		return getKeys(false);
	}

	/**
	 * The "" key is always excluded; flags are dropped unless requested.
	 */
	public Set<String> getKeys(boolean flags) {
		Set<String> set = new HashSet<>(map.keySet());
		set.remove("");
		if (!flags) {
			set.removeAll(getFlags());
		}
		return set;
	}
}
