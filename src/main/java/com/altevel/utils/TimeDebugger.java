/*
 * Collects timing statistics only while debug logging is on, guarded by a fair lock so concurrent
 * steps update count, min, max and total together. begin() captures a start time and finish()
 * feeds the elapsed milliseconds to step().
 */
package com.altevel.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeDebugger {

	private static final Logger logger = LoggerFactory.getLogger(TimeDebugger.class);

	private final String name;
	private final int debugTryCount;
	private final int skipTryCount;
	private final Lock lock = new ReentrantLock(true);

	private int count = 0;
	private long min = -1;
	private long max = -1;
	private long time = 0;

	public TimeDebugger(String name) {
		this(name, 100);
	}

	public TimeDebugger(String name, int debugTryCount) {
		// The reset point defaults to 1000 times the logging interval, e.g. 100 gives 100000.
		this(name, debugTryCount, 1000 * debugTryCount);
	}

	public TimeDebugger(String name, int debugTryCount, int skipTryCount) {
		this.name = name;
		this.debugTryCount = debugTryCount;
		this.skipTryCount = skipTryCount;
	}

	public T begin() {
		return new T();
	}

	public void finish(T value) {
		step(System.currentTimeMillis() - value.time);
	}

	public void step(long timeout) {
		if (logger.isDebugEnabled()) {
			lock.lock();
			try {
				count += 1;
				if (max == -1 || max < timeout) {
					max = timeout;
				}
				if (min == -1 || min > timeout) {
					min = timeout;
				}
				time += timeout;
				// With debugTryCount 100, a line is logged at counts 100, 200 and so on; the
				// average uses integer division.
				if (count % debugTryCount == 0) {
					logger.debug("TimeDebugger[" + name + "]{ count: " + count + ", min: " + min + ", avg: " + (time / count) + ", max: " + max + " }");
				}
				// Reaching skipTryCount clears all statistics, so each window starts from scratch.
				if (count == skipTryCount) {
					count = 0;
					max = -1;
					min = -1;
					time = 0;
				}
			} finally {
				lock.unlock();
			}
		}
	}

	public static final class T {

		private final long time;

		private T() {
			this.time = System.currentTimeMillis();
		}
	}
}
