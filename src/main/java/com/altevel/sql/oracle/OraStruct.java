/*
 * Marker for objects that Oracle converts to and from STRUCT values.
 */
package com.altevel.sql.oracle;

public interface OraStruct extends OraObject {
}
