/*
 * Tracks background work per servlet context: threads started through thread, and one lazily
 * created Timer, are kept in context attributes. Threads remove themselves from the registry when
 * their runnable finishes. On context shutdown, destroy cancels the timer and interrupts every
 * thread still registered, so tasks should react to interruption in order to stop.
 */
package com.altevel.utils.web;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

public class Threads implements ServletContextListener {

  private static final String TIMER = Threads.class.getName() + ".Timer";

  private static final String THREAD = Threads.class.getName() + ".Thread";

  public static Thread thread(HttpServletRequest request, final Runnable runnable) {
    return thread(request.getSession().getServletContext(), runnable);
  }

  public static Thread thread(ServletContext context, final Runnable runnable) {

    final Set<Thread> set;

    // The class lock makes concurrent first calls share one set instead of each storing its own.
    synchronized (Threads.class) {
      Set<Thread> hset = (Set<Thread>) context.getAttribute(THREAD);
      if (hset == null) {
        hset = new HashSet<Thread>();
        context.setAttribute(THREAD, hset);
      }
      set = hset;
    }

    final Thread thread;

    // Creation and registration happen under the set's lock, and the wrapper removes its own
    // thread in finally. A thread is therefore registered before it starts and unregistered
    // however runnable ends.
    synchronized (set) {
      thread = new Thread(
          new Runnable() {
            public void run() {
              try {
                runnable.run();
              } finally {
                synchronized (set) {
                  set.remove(Thread.currentThread());
                }
              }
            }
          }
      );
      set.add(thread);
    }

    thread.start();

    return thread;
  }


  public static void schedule(HttpServletRequest request, TimerTask task, long delay) {
    schedule(request.getSession().getServletContext(), task, delay);
  }

  public static void schedule(HttpServletRequest request, TimerTask task, long delay, long period) {
    schedule(request.getSession().getServletContext(), task, delay, period);
  }

  public static Timer getTimer(ServletContext context) {
    synchronized (context) {
      Timer timer = (Timer) context.getAttribute(TIMER);
      if (timer == null) {
        // A Timer created with no arguments runs on a non-daemon thread, which lives until destroy
        // cancels it.
        timer = new Timer();
        context.setAttribute(TIMER, timer);
      }
      return timer;
    }
  }

  public static void schedule(ServletContext context, TimerTask task, long delay) {
    getTimer(context).schedule(task, delay);
  }

  public static void schedule(ServletContext context, TimerTask task, long delay, long period) {
    // With a period, Timer.schedule uses fixed delay, timing each run from when the previous run
    // actually started.
    getTimer(context).schedule(task, delay, period);
  }

  public static void destroy(ServletContext context) {
    final Set<Thread> set;
    // Attributes are detached under the class lock, so a later thread or schedule call on this
    // context starts a fresh set or timer.
    synchronized (Threads.class) {
      final Timer timer = (Timer) context.getAttribute(TIMER);
      if (timer != null) {
        context.removeAttribute(TIMER);
        timer.cancel();
      }
      set = (Set<Thread>) context.getAttribute(THREAD);
      if (set != null) {
        context.removeAttribute(THREAD);
      }
    }
    if(set != null){
      // a copy: ending threads remove themselves from the set meanwhile
      final Thread[] threads;
      synchronized (set) {
        threads = set.toArray(new Thread[set.size()]);
      }
      for(Thread thread : threads){
        try{
          thread.interrupt();
        } catch (Throwable th){}
      }
    }
  }

  @Override
  public void contextInitialized(ServletContextEvent servletContextEvent) {
  }

  @Override
  public void contextDestroyed(ServletContextEvent servletContextEvent) {
    destroy(servletContextEvent.getServletContext());
  }
}
