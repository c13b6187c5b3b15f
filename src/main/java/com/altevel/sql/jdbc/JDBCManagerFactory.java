/*
 * Creates managers around connections that callers supply, using an Oracle dialect unless
 * setDefaultDialect replaces it. Every Manager it creates gets the same config instance, so
 * converters registered through getConfig() are shared among them.
 */
package com.altevel.sql.jdbc;

import com.altevel.sql.jdbc.impl.Manager;
import com.altevel.sql.jdbc.impl.dialects.OracleDialect;

import java.sql.Connection;

public class JDBCManagerFactory {

    private Dialect defaultDialect = new OracleDialect();
    private final JDBCManagerConfig config = new JDBCManagerConfig();

    public Dialect getDefaultDialect() {
        return defaultDialect;
    }

    public void setDefaultDialect(Dialect defaultDialect) {
        this.defaultDialect = defaultDialect;
    }

    public JDBCManagerConfig getConfig() {
        return config;
    }

    public JDBCManager getManager(Connection con) {
        return getManager(con, defaultDialect);
    }

    /**
     * The dialect passed here overrides the default for this manager only.
     */
    public JDBCManager getManager(Connection con, Dialect dialect) {
        return new Manager(config, dialect, con);
    }
}
