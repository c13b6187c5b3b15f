/*
 * Warns about DataManager instances left open too long. When WARNING_TIMEOUT is non-zero, open
 * records a TimerTask per manager in a shared static map and schedules it on one shared Timer, and
 * close cancels that task. A manager still open when its task fires produces a log warning. All
 * map and timer access goes through one fair lock, and destroy stops the timer when the factory
 * closes.
 */
package com.altevel.utils.jpa;

import com.altevel.utils.Ref;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DataManagerAdapterDebugger {
	private static final Logger logger = LoggerFactory.getLogger(DataManagerAdapterDebugger.class);
	private static final Map<Ref, Task> map = new HashMap<Ref, Task>();
	private static final Lock lock = new ReentrantLock(true);
	private static Timer timer;
	
	static void open(DataManager manager){
		if (DataManagerOptions.WARNING_TIMEOUT != 0) {
			lock.lock();
				try {
					// The Throwable is created at open time, so the later warning carries the
					// stack trace of the code that opened the manager.
					Task task = new Task(new Throwable());
					
					map.put(new Ref(manager), task);
					
					if (timer == null) {
						timer = new Timer();
					}
					
					// WARNING_TIMEOUT is in seconds, so a value of 30 schedules the warning 30000
					// ms after open.
					timer.schedule(task, DataManagerOptions.WARNING_TIMEOUT * 1000);
				} finally {
					lock.unlock();
				}

		}
	}
	
	static void close(DataManager manager){
		if (DataManagerOptions.WARNING_TIMEOUT != 0) {
			lock.lock();
			try {
				map.remove(new Ref(manager)).cancel();

				// The timer thread is cancelled once no manager is tracked, and the next open
				// creates a new one.
				if (map.isEmpty() && timer != null) {
					timer.cancel();
					timer = null;
				}
			} finally {
				lock.unlock();
			}
		}
	}

	static void destroy(){
		lock.lock();
		try {
			if (timer != null) {
				timer.cancel();
			}
			
			timer = null;
		} finally{
			lock.unlock();
		}
	}
	
	private static class Task extends TimerTask{
		private final Throwable throwable;
		
		public Task(Throwable throwable){
			this.throwable = throwable;
		}
		
		public void run() {
			logger.warn("Connection timeout " + DataManagerOptions.WARNING_TIMEOUT + " expired", throwable);
		}
	}
}
