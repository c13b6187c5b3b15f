/*
 * For HTTP requests, names the worker thread after a per-request transaction name and binds the
 * request and response to the thread for the rest of the chain; other requests pass straight
 * through. The nested finally blocks first unbind the request and then restore the old thread
 * name, so a pooled thread carries neither into its next request, even when the chain throws.
 */
package com.altevel.utils.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Can use for set curent Http servlet request for any body
 *
 */
public class ThreadRequestFilter implements Filter {

  public void init(FilterConfig filterConfig) throws ServletException {
  }

  public void destroy() {
  }

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
    if (servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
      final Thread thread = Thread.currentThread();
      final String current = thread.getName();
      try {
        // getThreadTransactionName calls getSession, so each HTTP request through this filter gets
        // a session.
        thread.setName(ThreadRequest.getThreadTransactionName((HttpServletRequest) servletRequest));
        ThreadRequest.setThreadRequest((HttpServletRequest) servletRequest, (HttpServletResponse) servletResponse);
        try{
          chain.doFilter(servletRequest, servletResponse);
        } finally {
          ThreadRequest.removeThreadRequest();
        }
      } finally {
        thread.setName(current);
      }
    }else
      chain.doFilter(servletRequest, servletResponse);
  }

}
