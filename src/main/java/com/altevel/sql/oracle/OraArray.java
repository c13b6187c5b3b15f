/*
 * Collection that Oracle converts to and from ARRAY values.
 */
package com.altevel.sql.oracle;

import java.util.Collection;

public interface OraArray<T> extends Collection<T>,OraObject {
}
