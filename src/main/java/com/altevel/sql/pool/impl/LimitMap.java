/*
 * Counts active connections per user and per type against configured maximums, creating a Limit
 * lazily for each user and type pair.
 */
package com.altevel.sql.pool.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class LimitMap<T extends Enum<T>> {
	
	private final Map<T,Integer> limits;
	private final Lock lock = new ReentrantLock(true);
	private final Map<String,Map<T,Limit>> active;

	public LimitMap(Map<T,Integer> limits) {
		this.limits = limits;
		// With a null limits map nothing is tracked: active stays null, and append and free return
		// early before touching it.
		this.active = limits==null? null : new ConcurrentHashMap<>();
	}
	
	public boolean append(String user,T type) {
		if (limits==null) return true;
		Integer value = limits.get(type);
		// A type with no entry, or a maximum of 0, is unlimited and never counted.
		if (value==null || value==0) return true;
		Limit limit;
		// The fair lock makes creating the user's map and Limit atomic, so two concurrent callers
		// share one Limit; the count itself is taken outside the lock under Limit's own monitor.
		lock.lock();
		try {
			Map<T,Limit> userdata = active.get(user);
			if (userdata==null) {
				userdata = new ConcurrentHashMap<>();
				active.put(user, userdata);
			}
			limit = userdata.get(type);
			if (limit==null) {
				limit = new Limit(value);
				userdata.put(type, limit);			
			}			
		} finally {
			lock.unlock();
		}
		return limit.append();
	}
	
	/**
	 * Freeing a pair that was never counted does nothing.
	 */
	public void free(String user,T type) {
		if (limits==null) return;
		Map<T,Limit> userdata = active.get(user);
		if (userdata==null) return;
		Limit limit = userdata.get(type);
		if (limit==null) return;
		limit.free();
	}

}
