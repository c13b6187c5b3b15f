/*
 * Runtime-retained type annotation that groups several Index annotations on one class through
 * value().
 */
package com.altevel.utils.jpa;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Indexes {


    public Index[] value();
}
