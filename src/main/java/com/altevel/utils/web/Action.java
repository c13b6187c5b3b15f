/*
 * Runtime-retained type marker with an optional url, empty by default, so CodeViewer can find such
 * classes by bytecode scan.
 */
package com.altevel.utils.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface Action {

  String url() default "";

  
}
