/*
 * Sends messages to the ServletContext that init bound to the current thread, when one is bound,
 * and always to standard output, or with a throwable to standard error plus its stack trace; free
 * unbinds the context.
 */
package com.altevel.utils.web.config;

import javax.servlet.ServletContext;

class Log {

    private static final ThreadLocal local = new ThreadLocal();

    static void init(ServletContext context) {
        local.set(context);
    }

    static void free() {
        local.set(null);
    }

    public static void message(String message) {
        ServletContext context = (ServletContext)local.get();
        if (context != null) {
            context.log(message);
        }
        System.out.println(message);
    }

    public static void message(String message, Throwable th) {
        ServletContext context = (ServletContext)local.get();
        if (context != null) {
            context.log(message, th);
        }
        System.err.println(message);
        th.printStackTrace();
    }

}
