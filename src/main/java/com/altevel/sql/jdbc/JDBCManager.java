/*
 * Wraps a JDBC connection with transaction state (started, rollback-only), commit, rollback, close
 * and cancel, and hands out Query objects built from named-parameter SQL.
 */
package com.altevel.sql.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface JDBCManager {

    public String getId();

    public Connection getConnection() throws SQLException;

    public void startTransaction();

    public boolean isTransactionStarted();

    public void setRollbackOnly();

    public boolean isRollbackOnly();

    public void commit() throws SQLException;

    public void rollback() throws SQLException;

    public void close() throws SQLException;

    public void close(boolean done) throws SQLException;

    public void cancel() throws SQLException;

    public Query getQuery(String sql);

}
