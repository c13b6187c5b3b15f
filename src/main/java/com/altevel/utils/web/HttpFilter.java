/*
 * Base servlet filter that passes only HTTP request and response pairs to the subclass's typed
 * doFilter and sends any other pair down the chain unchanged. The untyped doFilter is final, and
 * init and destroy do nothing unless overridden.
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

public abstract class HttpFilter implements Filter {

  public void init(FilterConfig filterConfig) throws ServletException {}

  public final void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {
    if(servletRequest instanceof HttpServletRequest && servletResponse instanceof HttpServletResponse) {
      doFilter((HttpServletRequest)servletRequest, (HttpServletResponse)servletResponse, chain);
    } else
      chain.doFilter(servletRequest, servletResponse);
  }

  /**
   * Implementations must call chain.doFilter themselves to let the request continue.
   */
  protected abstract void doFilter(HttpServletRequest servletRequest, HttpServletResponse servletResponse, FilterChain chain) throws
      IOException, ServletException;

  public void destroy() {}
}
