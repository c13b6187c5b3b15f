/*
 * Keeps the current HTTP request in a thread-local so that code without a request parameter can
 * reach it. The response rides along as a request attribute, so getResponse returns null unless
 * the two-argument setter was used. removeThreadRequest must run when the request ends, because
 * pooled threads keep thread-local values.
 */
package com.altevel.utils.web;

import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Can use for set curent Http servlet request for any body
 *
 */
public class ThreadRequest {

  private static final String RESPONSE_KEY = "HttpServletResponse";

  private static final ThreadLocal<HttpServletRequest> threadRequest = new ThreadLocal();

  public static HttpServletRequest get() {
    return threadRequest.get();
  }

  public static HttpServletResponse getResponse() {
    HttpServletRequest request = get();
    return request == null ? null : (HttpServletResponse) request.getAttribute(RESPONSE_KEY);
  }

  public static void setThreadRequest(HttpServletRequest request) {
    threadRequest.set(request);
  }

  public static void setThreadRequest(HttpServletRequest request, HttpServletResponse response) {
    request.setAttribute(RESPONSE_KEY,response);
    threadRequest.set(request);
  }

  public static void removeThreadRequest() {
    threadRequest.remove();
  }

  private static final DecimalFormat format = new DecimalFormat("0000000000");

  private static AtomicLong transaction = new AtomicLong(0L);

  /**
   * Builds the session id, a dash and a ten-digit counter: e.g. 42 gives "0000000042". The counter
   * restarts from zero once it passes 100000000. Calling getSession creates a session if none
   * exists.
   */
  public static String getThreadTransactionName(HttpServletRequest request) {
    long value = transaction.incrementAndGet();
    if (value > 100000000L)
      transaction = new AtomicLong(0L);
    return (request.getSession() == null ? "" : request.getSession().getId() + "-") + format.format(transaction);
  }

}
