/*
 * Runtime-retained type annotation naming a class through className, which has no default, so
 * every use must set it.
 */
package com.altevel.utils.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionClass {

  public String className();
  
}
