/*
 * Database-specific hooks for cancelling and closing a connection, and for rewriting a query so it
 * returns only a page of rows selected by offset and limit when isTrimSupported allows it.
 */
package com.altevel.sql.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface Dialect {

    public void cancel(Connection con) throws SQLException;

    public void onClose(Connection con) throws SQLException;

    public boolean isTrimSupported();

    public String trim(String sql, int offset, int limit);

}
