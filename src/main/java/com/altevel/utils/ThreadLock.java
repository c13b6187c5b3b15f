/*
 * One-shot result holder between threads: lock() blocks until unlock() or error() fires, and only
 * the first of those two calls stores a value or error. getResult() then returns the value,
 * rethrows the error, or throws TimeoutException if nothing was delivered.
 */
package com.altevel.utils;

public class ThreadLock<T> {

	private boolean success;
	private T value;
	private Throwable error;
	private boolean notified;

	public synchronized void lock() {
		try {
			// Returns at once when the result has already arrived; an interrupt ends the wait
			// silently.
			if (!notified) {
				wait();
			}
		} catch (InterruptedException e) {
		}
	}

	public synchronized void lock(long timeout) {
		try {
			if (!notified) {
				wait(timeout);
			}
		} catch (InterruptedException e) {
		}
	}

	public synchronized void unlock(T value) {
		if (!notified) {
			notified = true;
			success = true;
			this.value = value;
			notifyAll();
		}
	}

	public synchronized void error(Throwable th) {
		if (!notified) {
			notified = true;
			success = false;
			error = th;
			notifyAll();
		}
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isNotified() {
		return notified;
	}

	public T getValue() {
		return value;
	}

	public Throwable getError() {
		return error;
	}

	public T getResult() throws Exception {
		if (isNotified()) {
			if (isSuccess()) {
				return value;
			} else {
				if (error instanceof Exception) {
					throw (Exception) error;
				} else {
					// Throwables that are not Exceptions, such as Errors, are wrapped so the
					// declared Exception can carry them.
					throw new Exception(error.toString(), error);
				}
			}
		} else {
			throw new TimeoutException();
		}
	}

	public static final class TimeoutException extends Exception {
	}
}
