/*
 * Gives the result column that SQL.getRow maps to a field or getter, matched upper-cased, instead
 * of the derived name.
 */
package com.altevel.sql;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SQLName {
	public String value();
}
