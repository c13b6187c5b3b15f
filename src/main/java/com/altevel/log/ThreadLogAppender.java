/*
 * Holds log events in a per-thread buffer instead of writing them, and writes a thread's buffered
 * events to the rolling file only when that thread calls flush. Each constructed instance
 * registers itself in a static set, so the static print flushes the calling thread's buffer on
 * every registered appender under one header. The maxRows setting caps each buffer by dropping the
 * oldest event. The static enabled switch decides whether events are buffered at all.
 */
package com.altevel.log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.spi.LoggingEvent;

/**
 *
 * Логгер внутри одного потока позволяет записывать куда-нибудь сообщения пакетно
 *
 */
public class ThreadLogAppender extends org.apache.log4j.RollingFileAppender {

    /**
     * Global switch read by doAppend; while false, incoming events are dropped, not buffered.
     */
    private static boolean enabled = true; // включение логгера

    /**
     * Every constructed instance, so print can reach all of them.
     */
    private static Set<ThreadLogAppender> appenders = new HashSet<>();

    public static void print(String header) {
        for (ThreadLogAppender appender : appenders) {
            appender.flush(header);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ThreadLogAppender.enabled = enabled;
    }

    /**
     * Each thread has its own buffer, created on that thread's first buffered event.
     */
    private final ThreadLocal<List<LoggingEvent>> log = new ThreadLocal<>();
    /**
     * Serializes flushes from different threads, which all write through the same inherited writer
     * qw.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * The default -1 means no cap, since a list size never equals -1.
     */
    private int maxRows = -1;

    public ThreadLogAppender() {
        appenders.add(this);
    }

    @Override
    public void finalize() {
        appenders.remove(this);
        super.finalize();
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    @Override
    public void doAppend(LoggingEvent event) {
        if (enabled) {
            List<LoggingEvent> log = this.log.get();
            if (log == null) {
                log = new LinkedList<>();
                this.log.set(log);
            }
            // With maxRows 3, the fourth event removes the first, leaving the last three.
            if (log.size() == maxRows) {
                log.remove(0);
            }
            log.add(event);
        }
    }

    public void flush(String header) {
        lock.lock();
        try {
            List<LoggingEvent> log = this.log.get();
            if (log != null && !log.isEmpty()) {
                if (header != null) {
                    super.qw.write(header);
                    super.qw.write("\n\n");
                    super.qw.flush();
                }
                for (LoggingEvent event : log) {
                    // Routes each event through the parent's doAppend, not this class's buffering
                    // override, so it is written to the file.
                    super.doAppend(event);
                }
                super.qw.write("\n\n");
                super.qw.flush();
            }
        } finally {
            // Done in finally, so the thread's buffer is cleared even if writing throws, and its
            // next use starts empty.
            this.log.remove();
            lock.unlock();
        }
    }
}
