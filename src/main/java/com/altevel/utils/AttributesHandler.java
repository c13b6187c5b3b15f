/*
 * Interface for named attribute storage, plus a Wrapper that forwards each call to another
 * handler.
 */
package com.altevel.utils;

import java.util.HashSet;
import java.util.Set;

public interface AttributesHandler {

  /**
   * The result is cast to whatever type the caller expects.
   */
  public <X> X getAttribute(String name);

  public void setAttribute(String name, Object value);

  public void removeAttribute(String name);

  public Set<String> getAttributeNames();

  /**
   * Delegate that tolerates a null handler: reads then return null or a new empty set, and writes
   * and removals are ignored.
   */
  public static class Wrapper implements AttributesHandler {

    private final AttributesHandler handler;

    public Wrapper(AttributesHandler handler) { this.handler = handler; }

    @Override
    public <X> X getAttribute(String name)
    { return handler == null ? null : handler.<X>getAttribute(name); }

    @Override
    public void setAttribute(String name, Object value)
    { if (handler != null) handler.setAttribute(name, value); }

    @Override
    public void removeAttribute(String name)
    { if (handler != null) handler.removeAttribute(name); }

    @Override
    public Set<String> getAttributeNames() {
      return handler == null ? new HashSet<String>() :
          handler.getAttributeNames();
    }

  }

}
