/*
 * Builds runtime exceptions whose message is a localized text looked up by key through
 * ApplicationMessages. The locale comes from the request bound to the current thread when there is
 * one, otherwise from the JVM default. The format arguments are kept on the exception so callers
 * can read them back after it is thrown.
 */
package com.altevel;

import com.altevel.utils.web.ThreadRequest;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class ApplicationError extends RuntimeException {

  // *********************************************************************************************
  public static ApplicationError getError(String key, Object... options) {
    HttpServletRequest request = ThreadRequest.get();
    // Outside a request, ThreadRequest.get() yields null and the JVM default locale is used
    // instead.
    if (request != null) return getError(request.getLocale(), key, options);
    else return getError(Locale.getDefault(), key, options);
  }

  public static ApplicationError getError(Locale locale, String key, Object... options) {
    return new ApplicationError(ApplicationMessages.getMessage(locale, key, options), options);
  }

  // *********************************************************************************************
  private final Object[] options;

  public ApplicationError(String message, Object... options) {
    super(message);
    // The same array is used both to format the message and to be returned by getOptions.
    this.options = options;
  }

  public Object[] getOptions() {
    return options;
  }
}
