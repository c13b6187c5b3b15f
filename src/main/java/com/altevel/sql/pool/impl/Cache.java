package com.altevel.sql.pool.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Pooled connections kept for reuse. Iteration must run between lock() and unlock(); add and
 * remove take the lock themselves.
 */
class Cache<T extends Enum<T>> {

	private final List<CachedConnection<T>> list = new ArrayList<CachedConnection<T>>();
	private final ReentrantLock lock = new ReentrantLock();

	public void lock() {
		lock.lock();
	}

	public void unlock() {
		lock.unlock();
	}

	public Iterator<CachedConnection<T>> iterator() {
		return list.iterator();
	}

	public int size() {
		return list.size();
	}

	public void add(CachedConnection<T> connection) {
		lock.lock();
		try {
			list.add(connection);
		} finally {
			lock.unlock();
		}
	}

	public void remove(CachedConnection<T> connection) {
		lock.lock();
		try {
			list.remove(connection);
		} finally {
			lock.unlock();
		}
	}
}
