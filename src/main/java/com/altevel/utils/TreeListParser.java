/*
 * Builds a tree from a flat list using callbacks for an item's id, its parent id and attaching a
 * child.
 */
package com.altevel.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TreeListParser {

	/**
	 * e.g. A(id 1, no parent) and B(id 2, parent 1) give A the child B, leave only A in the list
	 * and return {1: A, 2: B}. Items whose parent id is null or absent stay in the list as roots,
	 * so the list must support removal, and a duplicate id keeps the later item.
	 */
	public static <X, T> Map<X, T> parse(List<T> list, TreeItem<X, T> wrapper) {
		HashMap<X, T> map = new HashMap<X, T>();
		for (T t : list) {
			map.put(wrapper.getId(t), t);
		}
		Iterator<T> iterator = list.iterator();
		while (iterator.hasNext()) {
			T it = iterator.next();
			if (wrapper.getParentId(it) != null && map.containsKey(wrapper.getParentId(it))) {
				wrapper.addChild(map.get(wrapper.getParentId(it)), it);
				iterator.remove();
			}
		}
		return map;
	}

	public interface TreeItem<X, T> {

		X getId(T item);
		X getParentId(T item);

		void addChild(T parent, T child);
	}
}
