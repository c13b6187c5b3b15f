/*
 * Holds one object set at construction, which subclasses can delegate to.
 */
package com.altevel.utils.proxy;

public abstract class Wrapper<T>
{
  protected final T object;

  protected Wrapper(T object)
  {
    this.object = object;
  }

  public T getObject() {
    return object;
  }
}
