/*
 * Hands out ids unique within this run: class-load time in hex, an x, then an atomic counter in
 * hex, so counter 26 ends in x1a.
 */
package com.altevel.utils;

import java.util.concurrent.atomic.AtomicLong;

public class GUID {
    private static final String prefix = Long.toHexString(System.currentTimeMillis()) + "x";
    private static final AtomicLong iterator = new AtomicLong(0);
    public static String get() {
        return prefix + Long.toHexString(iterator.incrementAndGet());
    }
}
