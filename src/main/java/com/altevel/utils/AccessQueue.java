package com.altevel.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Counting limit: each successful begin fills one slot of a fair bounded queue, and finish empties
 * one. A size of 0 means no limit.
 */
public final class AccessQueue {

  private static final Object value = new Object();
  private final ArrayBlockingQueue<Object> queue;
  private final int timeout;

  public AccessQueue(int size, int timeout) {
    queue = size == 0 ? null : new ArrayBlockingQueue<Object>(size, true);
    this.timeout = timeout;
  }

  /**
   * Waits up to timeout seconds for a free slot. Returns false on timeout or interrupt.
   */
  public boolean begin() {
    try {
      return queue == null ? true :
	  queue.offer(value, timeout, TimeUnit.SECONDS);
    } catch (InterruptedException e) { return false; }
  }

  /**
   * Call only after a successful begin. The slot is freed at once, also by a thread that is
   * interrupted.
   */
  public void finish() {
    if (queue == null) return;
    queue.poll();
  }

}
