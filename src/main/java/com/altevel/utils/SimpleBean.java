/*
 * Mutable pair of an id and a value, with equality on both fields and a lookup by id over a
 * collection.
 */
package com.altevel.utils;

import java.util.Collection;

public class SimpleBean<K, V> {

	private K id;
	private V value;

	public SimpleBean() {
	}

	public SimpleBean(K id) {
		this.id = id;
	}

	public SimpleBean(K id, V value) {
		this.id = id;
		this.value = value;
	}

	public K getId() {
		return id;
	}

	public void setId(K id) {
		this.id = id;
	}

	public V getValue() {
		return value;
	}

	public void setValue(V value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else {
			// Requires exactly SimpleBean as the class, so a subclass instance never equals a
			// SimpleBean.
			if (obj.getClass() != SimpleBean.class) return false;
			SimpleBean b = (SimpleBean)obj;
			return	(id == null && b.id == null || id != null && id.equals(b.id)) &&
					(value == null && b.value == null || value != null && value.equals(b.value));
		}
	}

	@Override
	public int hashCode() {
		// Hashes only the id, which still agrees with equals because equal beans have equal ids.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Linear scan returning the first bean with an equal id; a null id returns null without
	 * scanning.
	 */
	public static <K, V> SimpleBean<K, V> find(Collection<SimpleBean<K, V>> set, K id) {
		if (id == null) {
			return null;
		} else {
			for (SimpleBean<K, V> bean : set) {
				if (id.equals(bean.id)) {
					return bean;
				}
			}
			return null;
		}
	}

}
