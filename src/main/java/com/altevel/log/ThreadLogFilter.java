/*
 * Servlet filter that, after each request passes down the chain, writes the calling thread's
 * buffered log events from every ThreadLogAppender under a header naming the thread and the
 * session id.
 */
package com.altevel.log;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ThreadLogFilter implements Filter {

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * getSession() creates a session when none exists, so the header always has an id.
     */
    protected String getLogHeader(HttpServletRequest request) {
        StringBuilder str = new StringBuilder();
        str.append("Thread: ").append(Thread.currentThread().getName());
        str.append("\nSession: ").append(request.getSession().getId());
        return str.toString();
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
        // The header is taken before the chain: once the response is committed no session can be
        // created for it.
        final String header = getLogHeader((HttpServletRequest) servletRequest);
        try {
            chain.doFilter(servletRequest, servletResponse);
        } finally {
            // In finally, so the buffered events are written and cleared even when the chain
            // throws.
            ThreadLogAppender.print(header);
        }
    }

    public void destroy() {
    }
}
