/*
 * Per-user attribute store with a user name and invalidation; getAttribute and remove return
 * whatever type the caller expects.
 */
package com.altevel.utils.web;

import java.util.Set;

public interface UserContext {

  public String getUserName();

  public <X> X getAttribute(String name);

  public void setAttribute(String name, Object o);

  public <X> X remove(String name);

  public Set<String> getAttributeNames();

  public void invalidate();

}
