/*
 * Thread-safe counter capped at a fixed limit: append takes a slot only while the count is below
 * the limit, and free gives one back.
 */
package com.altevel.sql.pool.impl;

class Limit {

	private final int limit;
	private int value;
	
	public Limit(int limit) {
		this.limit = limit;
		this.value = 0;
	}
	
	public synchronized boolean append() {
		if (value<limit) {
			value++;
			return true;
		} else {
			return false;
		}
	}

	public synchronized void free() {
		value--;
	}
	
}
