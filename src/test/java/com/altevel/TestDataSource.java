/*
 * Base for test data sources: a subclass supplies only getConnection(), and the other DataSource
 * methods here ignore their input or return empty answers.
 */
package com.altevel;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** A DataSource whose subclass only opens connections. */
public abstract class TestDataSource implements DataSource {
    /**
     * User and password are ignored, and every call gets the subclass's connection.
     */
    public Connection getConnection(String user, String password) throws SQLException { return getConnection(); }
    public PrintWriter getLogWriter() { return null; }
    public void setLogWriter(PrintWriter out) {}
    public void setLoginTimeout(int seconds) {}
    public int getLoginTimeout() { return 0; }
    public Logger getParentLogger() { return null; }
    /**
     * No wrapped object is exposed: unwrap gives null and isWrapperFor gives false.
     */
    public <T> T unwrap(Class<T> iface) { return null; }
    public boolean isWrapperFor(Class<?> iface) { return false; }
}
