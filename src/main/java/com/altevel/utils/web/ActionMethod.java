/*
 * Runtime-retained method annotation carrying an optional name and a parameters string array, both
 * empty unless set.
 */
package com.altevel.utils.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ActionMethod {

  String name() default "";

  String[] parameters() default {};

  
}
