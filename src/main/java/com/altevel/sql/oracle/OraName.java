/*
 * Runtime annotation carrying a database type name. Oracle reads it from classes when no SQLName
 * is present.
 */
package com.altevel.sql.oracle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface OraName {
	String value();
}
