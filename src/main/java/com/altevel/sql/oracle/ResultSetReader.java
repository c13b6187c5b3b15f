/*
 * Callback that reads a JDBC result set, allowed to throw SQLException.
 */
package com.altevel.sql.oracle;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetReader {
	void parse(ResultSet rs) throws SQLException;
}
