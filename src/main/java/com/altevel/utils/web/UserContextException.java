/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.altevel.utils.web;

public class UserContextException extends RuntimeException {
  public UserContextException(String message) {
    super(message);
  }
}
